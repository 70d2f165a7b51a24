/*
 * Runs the sending side's connection step with one chosen peer. onDataReady starts a send through
 * the loyal observer and arms a 30-second timeout. The engine callbacks then either give the
 * selected files to the logic engine and open the transfer screen, or end the attempt with a
 * failure dialog that offers retry or exit. The shared connectionEnded flag ties the steps
 * together: it decides whether repeat failures are ignored, whether back leaves at once, and
 * whether a share request arriving from outside is refused or offered as a replacement.
 */
package com.tencent.qlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.Set;

public class QlinkSendPrepareActivity extends QlinkBasePrepareActivity {
    private static String TAG = "QlinkSendPrepareActivity";

    /**
     * Paths to send. onCreate replaces this list with the intent's list, and retry passes the same
     * list back to the send-default screen.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();

    /**
     * Set by success, timeout or endWithMessage and never cleared. While it is false the peer
     * connection is still pending, so back and incoming shares are refused.
     */
    private boolean connectionEnded = false;

    private QQCustomDialog failureDialog;
    private QQCustomDialog shareConfirmDialog;

    /**
     * Filled by onBundle from a share request and read only when the share confirm dialog is
     * accepted.
     */
    private ArrayList<String> sharedFilePaths = new ArrayList<String>();
    private int sourceFrom;

    /**
     * Engine events for this attempt. Four failure callbacks check connectionEnded first, so only
     * the first failure's title and message appear.
     */
    private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {

        @Override
        public void onDisConnected(long sender) {
            if (connectionEnded) {
                return;
            }
            // Each failure callback follows the same steps: set the title, hide the subtitle, then
            // let endWithMessage stop the engine and show the dialog.
            titleText.setText("连接失败");
            subtitleText.setVisibility(View.INVISIBLE);
            endWithMessage("对方退出或取消接收。");
        }

        @Override
        public void onConnectedPeerBusy() {
            if (connectionEnded) {
                return;
            }
            titleText.setText("对方忙碌");
            subtitleText.setVisibility(View.INVISIBLE);
            endWithMessage("对方忙碌。");
        }

        @Override
        public void onConnectionClosed(String deviceName, int errorType) {
            if (connectionEnded) {
                return;
            }
            titleText.setText("连接被断开");
            subtitleText.setVisibility(View.INVISIBLE);
            endWithMessage("连接被断开，请重新发送。");
        }

        @Override
        public void onConnectedFailed(int errorCode) {
            if (connectionEnded) {
                return;
            }
            titleText.setText("连接失败");
            subtitleText.setVisibility(View.INVISIBLE);
            endWithMessage("连接失败。");
        }

        @Override
        public void onConnectedSuccess() {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedSuccess and sendfiles");

            // Builds one send request for peerUin with one entry per selected path, in list order.
            // Each entry's size is read from the file at this moment.
            QlAndQQInterface.SendFileInfos list = new QlAndQQInterface.SendFileInfos();
            list.strUin = String.valueOf(peerUin);
            for (String path : filePaths) {
                QlAndQQInterface.SendFileInfo info = new QlAndQQInterface.SendFileInfo();
                info.sessionid = FileManagerUtil.newSessionId();
                info.filePath = path;
                info.fileSize = FileManagerUtil.getFileSize(path);
                list.infos.add(info);
            }

            // Runs before startTransferActivity finishes this activity. sendFiles is called first,
            // so the transfer screen opens with files already queued. Each path gets its own new
            // session id. The connection is settled, so later failure callbacks are ignored here.
            connectionEnded = true;
            // The reported action depends only on whether the peer is an iPhone; the
            // count is the number of selected files.
            if (peerIsIphone) {
                QlinkProxyForQQ.getInstance().reportAction("0X800476D",
                        filePaths.size());
            } else {
                QlinkProxyForQQ.getInstance().reportAction("0X800476C",
                        filePaths.size());
            }
            appInterface.getLogicEngine().sendFiles(list);

            startTransferActivity();
        }

        // This callback has no connectionEnded check, so any match runs endWithMessage, which
        // replaces an open failure dialog.
        @Override
        public void onUserGone(Set<Long> uins) {

            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserGone");

            for (Long uin : uins) {
                // The peer is matched by text. For example, uin 12345L becomes "12345", which is
                // then compared with peerUin; the first match stops the loop.
                if (String.valueOf(uin.longValue()).equalsIgnoreCase(peerUin)) {
                    titleText.setText("连接失败");
                    subtitleText.setVisibility(View.INVISIBLE);
                    endWithMessage("对方退出或取消接收。");
                    break;
                }
            }

        }
    };

    /**
     * Forwards portrait and user-info updates to the base class. onBundle handles requests to
     * share other files while this screen is open.
     */
    private QlinkLoyalObs.Cb loyalCallback = new QlinkLoyalObs.Cb() {
        @Override
        protected void onHeadChanged(String uin, String path) {
            QlinkSendPrepareActivity.this.onPortraitChanged(uin, path);
        }

        @Override
        protected void onUserInfo(QlAndQQInterface.UserInfo userInfo) {
            QlinkSendPrepareActivity.this.onUserInfoChanged(userInfo);
        }

        @Override
        protected void onBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }

            // Only bundles with page index 2 are handled. A bundle without the key reads as -1 and
            // is dropped.
            int pageIndex = bundle.getInt("_PgIndex_", -1);
            if (2 != pageIndex) {
                return;
            }

            // Both values are stored before the connectionEnded check, so a refused request still
            // overwrites the previous ones.
            sourceFrom = bundle.getInt("string_from", -1);
            sharedFilePaths = bundle.getStringArrayList("string_filepaths");

            // While connecting, a toast refuses the request. After the attempt has ended, only
            // source 10 gets a confirm dialog; other sources do nothing further.
            if (!connectionEnded) {
                QlinkUIUtil.showToastText("正在发送已选文件，请完成后再试。", 3);
                return;

            } else if (10 == sourceFrom) {
                dismissShareDialog();
                showShareConfirmDialog("分享来自系统的文件将放弃已选文件，确定分享？");
            }
        }
    };

    @Override
    protected int getScene() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that retry can reopen the send-default screen with the same source.
        entrySource = getIntent().getIntExtra("string_from", -1);
        filePaths = getIntent().getStringArrayListExtra("string_filepaths");
        // peerIsIphone is true only when the extra equals 1; a missing extra reads as 0, so it is
        // false.
        peerIsIphone = getIntent().getIntExtra("_DEVICE_", 0) == 1;
        // When true, leaving this screen goes to the default activity instead of simply finishing.
        finishToDefault = getIntent().getBooleanExtra("_FROM_QLINK_START_", false);
        // Both listeners are registered only after the fields they read (filePaths, entrySource,
        // peerIsIphone) are filled from the intent.
        registerObservers(engineListener, loyalCallback);
        QlinkProxyForQQ.getInstance().reportAction("0X8005CCC", 1);
    }

    @Override
    public void onDestroy() {
        // Dismisses all three dialogs before the base teardown, so none stays attached to a
        // destroyed activity.
        dismissFailureDialog();
        dismissShareDialog();
        dismissErrorDialog();
        super.onDestroy();
    }

    @Override
    protected boolean onBackEvent() {
        // Both branches return true, so back is always consumed. After the attempt has ended it
        // stops the observer and leaves; while connecting it only shows an error dialog.
        if (connectionEnded) {
            appInterface.getLoyalObs().stopWork();
            if(finishToDefault){
                jumpToDefaultActivity();
            } else {
                finish();
            }
            return true;
        }
        showErrorDialog(getString(2131763631));
        return true;
    }

    @Override
    protected void onDataReady() {
        // Starts the send through the loyal observer, using the peer fields the base class holds.
        // The engine callbacks then report the outcome.
        appInterface.getLoyalObs().startSend(peerIsIphone, peerUin, peerNick);
        titleText.setText("连接中，请稍候…");
        // 连接超时时间为30秒
        setTimeoutTimer(30000L);
    }

    @Override
    protected void onTimeout() {
        // stopWork runs before the flag check, so the observer is stopped even if the attempt had
        // already ended.
        appInterface.getLoyalObs().stopWork();
        if (connectionEnded) {
            return;
        }
        connectionEnded = true;
        titleText.setText("连接超时");
        subtitleText.setVisibility(View.INVISIBLE);
        endWithMessage("连接超时。");
    }

    private void startTransferActivity() {
        // The transfer screen opens in mode 1 for peerUin and inherits finishToDefault. finish
        // removes this screen, so back from the transfer screen does not return here.
        QlinkProxyForQQ.getInstance().reportAction("0X8005663", 1);
        Intent intent = new Intent(this, QlinkTransferActivity.class);
        intent.putExtra("_MODE_", 1);
        intent.putExtra("_UIN_", peerUin);
        intent.putExtra("_FROM_SEARCH_PAGE_", true);
        intent.putExtra("_FROM_QLINK_START_", finishToDefault);
        startActivity(intent);
        overridePendingTransition(2130771996, 2130771997);
        finish();
    }

    /**
     * Sets connectionEnded before anything else so every engine callback arriving later returns
     * early and only the first failure is shown. The old dialog is dismissed because
     * showFailureDialog does nothing while one exists, which would keep a stale message.
     */
    private void endWithMessage(String msg) {
        connectionEnded = true;
        // Stops the logic engine's processor so that no send continues after a failure.
        appInterface.getLogicEngine().stopProcessor();
        dismissFailureDialog();
        showFailureDialog(msg);
    }

    private void dismissFailureDialog() {
        if (failureDialog != null) {
            failureDialog.dismiss();
            failureDialog = null;
        }
    }

    private void dismissShareDialog() {
        if (shareConfirmDialog != null) {
            shareConfirmDialog.dismiss();
            shareConfirmDialog = null;
        }
    }

    /**
     * Builds the failure dialog with two listeners: the first retries through the send-default
     * screen, the second exits. If a dialog is already showing, it does nothing.
     */
    private void showFailureDialog(String msg) {
        if (failureDialog != null) {
            return;
        } else {
            failureDialog = DialogUtil.createCustomDialog(QlinkSendPrepareActivity.this, 230,
                    msg, null, 2131763593, 2131763592,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry: stops connecting and reopens the send-default screen with the
                            // original entry source and file list.
                            appInterface.getLoyalObs().stopWork();
                            dismissErrorDialog();
                            Intent intent = new Intent(QlinkSendPrepareActivity.this,
                                    QlinkSendDefaultActivity.class);
                            intent.putExtra("string_from", entrySource);
                            intent.putExtra("string_filepaths", filePaths);
                            intent.putExtra("_FROM_QLINK_START_", finishToDefault);
                            startActivity(intent);

                            finish();

                            overridePendingTransition(2130771993, 2130771994);
                        }

                    }, new android.content.DialogInterface.OnClickListener() {

                        // Exit: stops the observer, opens the default activity when
                        // finishToDefault is set, and then finishes in both cases.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appInterface.getLoyalObs().stopWork();
                            dismissErrorDialog();
                            if(finishToDefault) {
                                Intent intent = new Intent(QlinkSendPrepareActivity.this, QlinkDefaultActivity.class);
                                startActivity(intent);
                                overridePendingTransition(2130771993, 2130771994);
                            }
                            finish();
                        }

                    });
            failureDialog.show();
        }
    }

    private void showShareConfirmDialog(String msg) {
        if (shareConfirmDialog != null) {
            return;
        } else {
            // Share confirm dialog. Accepting drops the current selection and reopens the
            // send-default screen with source 10 and the shared paths. Declining only closes the
            // dialog and keeps the current state.
            shareConfirmDialog = DialogUtil.createCustomDialog(QlinkSendPrepareActivity.this, 230,
                    getString(2131763608), msg, 2131763588, 2131763594,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The observer is stopped before the new screen opens, so the new send
                            // does not overlap this attempt's work.
                            appInterface.getLoyalObs().stopWork();
                            dismissShareDialog();
                            Intent intent = new Intent(QlinkSendPrepareActivity.this, QlinkSendDefaultActivity.class);
                            intent.putExtra("string_from", 10);
                            intent.putExtra("string_filepaths", sharedFilePaths);
                            intent.putExtra("_FROM_QLINK_START_", finishToDefault);
                            startActivity(intent);

                            finish();
                        }

                    }, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissShareDialog();
                        }

                    });
            shareConfirmDialog.show();
        }
    }

}
