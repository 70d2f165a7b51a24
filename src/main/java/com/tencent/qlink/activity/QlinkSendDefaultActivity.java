/*
 * Runs the sending screen of a nearby file transfer. A background task filters the incoming file
 * list, and the account, nickname, a random code and a session tag are encoded into a QR code. The
 * shared observer object is then asked to prepare sending with that same code and tag. Peers
 * reported through engineListener appear as tappable contacts, and tapping one, or a peer arriving
 * through onUserCome, passes the file list to the next activity and finishes this one. Four timers
 * run on one Handler, each held in a field until it fires or is cancelled. The stopped flag gates
 * them and the callbacks once sending ends.
 */
package com.tencent.qlink.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkContactsRelativeLayout;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.qmethod.pandoraex.monitor.DeviceInfoMonitor;
import com.tencent.qphone.base.util.QLog;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mqq.app.QQPermissionCallback;

/**
 * Implements the permission callback interface, so the results of requestPermissions with request
 * code 1001 arrive in grant and deny.
 */
public class QlinkSendDefaultActivity extends QlinkBaseActivity implements QQPermissionCallback {
    private static String TAG = "QlinkSendDefaultActivity";
    /**
     * Holds the running filter task so onDestroy can cancel it, and onPostExecute sets it back to
     * null once the result is applied.
     */
    private AsyncTask<Void, Void, ArrayList<String>> loadFilesTask;

    /**
     * Pairs a shown contact with an integer key. addContact stores key 0 for every entry, and the
     * two refresh methods only write the key to the log.
     */
    class ContactViewInfo {
        int key;
        QlinkContactsRelativeLayout.ContactData contact;

        ContactViewInfo(int k, QlinkContactsRelativeLayout.ContactData c) {
            key = k;
            contact = c;
        }
    }

    /**
     * Set in onCreate from the "string_filepaths" extra, then replaced by the filtered list from
     * LoadFilesTask. It is forwarded under the same extra name to whichever activity comes next.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();// 目标文件的全路径
    /**
     * Zero means no peer has been chosen. onUserCome acts only while it is zero, and a contact
     * click overwrites it before launching the transfer screen.
     */
    private long peerUin = 0;// 查询得到的设备,如果点击被查询到了,需要知道是谁被点击了,方便查询其QQ号码
    /**
     * Read from the "string_from" extra with default -1 and forwarded unchanged to
     * QlinkSendPrepareActivity.
     */
    private int fromType; // 所发文件大类型

    /**
     * Decides where leaving goes. When true, goToDefaultActivity opens QlinkDefaultActivity;
     * otherwise the activity only finishes.
     */
    private boolean fromQlinkStart = false;// 是否从快传入口页面直接跳转过来
    /**
     * Makes the background colour setup in IOnWindowFocusChanged run once, on the first focus
     * gain.
     */
    private boolean windowFocusHandled = false;

    /**
     * Fetched from the observer by account in onCreate and URL-encoded into the QR payload. A null
     * value makes the encoding throw, and the account string is used instead.
     */
    private String selfNick;// 自己的昵称
    /**
     * The last QR payload. It is forwarded to QlinkTransferActivity under "_URL_DATA_" when a
     * contact is tapped.
     */
    private String urlData;
    /**
     * Built in generateQrCode from at most two characters of the device model plus an encoded
     * account id. The same value goes into the QR URL as p= and into prepareSend.
     */
    private String sessionTag;

    /**
     * Keyed by peer uin. An empty map means no peer is shown, which decides whether the waiting
     * text and the tips timer come back.
     */
    private HashMap<Long, ContactViewInfo> contactViews = new HashMap<>();
    private QlinkContactsRelativeLayout contactsLayout;

    /**
     * Created in onCreate. Every timer posts to it, so no timer method may run before that point.
     */
    private Handler handler;

    private TextView selectedCountView;
    private ImageView qrImage;
    private Bitmap qrBitmap;
    /**
     * The code embedded as k= in the QR URL and passed to prepareSend. After the modulo it lies in
     * 0..9998.
     */
    private int randomNumber;
    /**
     * True after stopSending, false again only after generateQrCode has produced a bitmap. Timers
     * and several callbacks return early while it is true.
     */
    private boolean stopped;

    /**
     * timeoutTimer, tipsTimer, tipsDisappearTimer and releaseScreenTimer are each non-null only
     * while posted. The set methods refuse to post a second copy, so callers cancel first.
     */
    private Runnable timeoutTimer;
    private Runnable tipsDisappearTimer;
    private Runnable tipsTimer;
    private Runnable releaseScreenTimer;

    private RelativeLayout errorPanel;
    private RelativeLayout errorButtonPanel;
    private TextView errorText;
    private TextView errorRetryButton;

    private TextView statusTitleView;
    private TextView retryButton;
    private TextView waitingText;
    private ProgressBar waitingProgress;

    private RelativeLayout sendPanel;
    private RelativeLayout sendTab;
    private TextView sendTabLabel;
    private TextView receiveTabLabel;

    private RelativeLayout receivePanel;
    private RelativeLayout receiveTab;
    private TextView receiveTabHighlight;
    private TextView receiveTabIcon;

    /**
     * Non-null only while the exit confirmation is showing. Both dismissConfirmDialog and the
     * dismiss listener clear it, so showExitConfirm can open a new one later.
     */
    private QQCustomDialog confirmDialog;

    private RelativeLayout tipsLayout;

    /**
     * Created lazily on first need and reused for later shows.
     */
    private Dialog locationDialog;


    /**
     * Set when checkAllPermissions asks for location permission. grant then regenerates the code
     * only for a request this screen started.
     */
    private boolean waitingLocationPermission;

    /**
     * Filters the path list off the main thread and hands the result back to the UI thread in
     * onPostExecute.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Void... arg0) {
            // No list came with the intent, and null is passed on to onPostExecute.
            if (filePaths == null) {
                return null;
            }

            ArrayList<String> filterFilePaths = new ArrayList<>();
            for (String path : filePaths) {
                // Keeps the first copy of each path that passes FileUtil.isValidFile. For example,
                // [a, b, a] with a and b valid gives [a, b]. contains scans the list, so the cost
                // grows with the square of the count.
                if (FileUtil.isValidFile(path) && !filterFilePaths.contains(path)) {
                    filterFilePaths.add(path);
                }
            }
            return filterFilePaths;
        }

        @Override
        protected void onPostExecute(ArrayList<String> paths) {
            super.onPostExecute(paths);
            filePaths = paths;
            selectedCountView.setText("已选" + filePaths.size() + "个文件");
            loadFilesTask = null;
        }
    }


    /**
     * Builds a task only when none is held, then executes it. onCreate calls this once, after
     * initUI has set up the count label that onPostExecute updates.
     */
    private void loadFileList() {
        if (loadFilesTask == null) {
            loadFilesTask = new LoadFilesTask();
        }
        loadFilesTask.execute();
    }

    /**
     * Registered with the logic engine in onCreate and removed in onDestroy, so its callbacks only
     * touch views while the activity is alive.
     */
    private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {
        @Override
        public void onDisConnected(long uin) {
            removeContact(uin);
        }

        @Override
        public void onUserFound(long uin, String nick) {
            // The report is sent only for the first peer, while no contact is shown yet;
            // addContact then skips uins that are already present.
            if (contactViews.size() == 0) {
                QlinkProxyForQQ.getInstance().reportAction("0X8004760", 1);
            }
            addContact(uin, nick);
        }

        @Override
        public void onMobileDataClosed(boolean success) {
            if (success) {
                QlinkUtil.showLongToast(appInterface, 2131763800);
            } else {
                QlinkUtil.showShortToast(appInterface, 2131763801);
            }
        }

        @Override
        public void onConnectionClosed(String ssid, int reason) {
            stopSending(false);
            showErrorTip("连接被关闭，请刷新重试。");
            hideWaitingProgress();
            showRetryStatus("连接被关闭，请刷新重试", "刷新");
            contactsLayout.setTips("");
        }

        @Override
        public void onUserLost(long uin, String nick) {
            removeContact(uin);
        }

        @Override
        public void onUserCome(Set<Long> uins) {
            if (stopped) {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: onUserCome but had stop:");

                return;
            }

            if (0 != peerUin) {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: onUserCome but mPeerUin:" + peerUin);

                return;
            }

            peerUin = uins.iterator().next();
            QlinkProxyForQQ.getInstance().getUserInfo(String.valueOf(peerUin));
            int deviceType = (29 == appInterface.getLogicEngine()
                    .getAppType() ? 1 : 0);
            QlinkProxyForQQ.getInstance().reportAction("0X8004760", 1);
            startPrepareActivity(deviceType);

            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: onUserCome. mPeerUin:" + peerUin);
        }

        @Override
        public void onCreateAPFailed(int reason) {
            stopSending(false);
            checkAllPermissions();
            hideWaitingProgress();
            showRetryStatus("连接创建失败，请刷新重试。", "刷新");
            contactsLayout.setTips("");
        }
    };

    /**
     * Registered with the observer object in onCreate and removed in onDestroy. It turns screen,
     * page and profile events into UI updates.
     */
    private QlinkLoyalObs.Cb loyalObserver = new QlinkLoyalObs.Cb() {
        @Override
        protected void onBackground() {
            if (isFinishing()) {
                return;
            }
        }

        @Override
        protected void onForeground() {
            if (isFinishing()) {
                return;
            }
            if (!stopped) {
                if (appInterface.getLoyalObs().isScreenOn()) {
                    keepScreenOn();
                }
            }
        }

        @Override
        protected void onBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }

            int pageIndex = bundle.getInt("_PgIndex_", -1);
            if (1 != pageIndex) {
                return;
            }
            QlinkUIUtil.showToastText("正在发送已选文件，请完成后再试。", 3);
        }

        @Override
        protected void onScreenState(boolean on) {
            if (isFinishing()) {
                return;
            }
            if (!on || stopped) {
                return;
            }
            if (!appInterface.isInBackground()) {
                keepScreenOn();
            }
        }

        @Override
        protected void onHeadChanged(String uin, String headPath) {
            refreshContactHead(uin, headPath);
        }

        @Override
        protected void onUserInfo(QlAndQQInterface.UserInfo userInfo) {
            refreshContactNick(userInfo.uin, userInfo.nick);
        }
    };

    /**
     * Adds a peer once per uin and switches the screen from waiting to contact mode by hiding the
     * tips, cancelling both tip timers and hiding the waiting progress. The nick and avatar may
     * arrive later through onUserInfo and onHeadChanged.
     */
    private void addContact(long uin, String nick) {
        if (contactViews.containsKey(uin)) {
            return;
        }
        String nickName;
        boolean needFetch = false;

        String uinStr = String.valueOf(uin);
        contactsLayout.setTips("点击头像发送文件");
        fadeTipsLayout(false);
        cancelTipsTimer();
        cancelTipsDisappearTimer();
        hideWaitingProgress();

        QlinkContactsRelativeLayout.ContactData contactData = new QlinkContactsRelativeLayout.ContactData();
        contactData.setUin(uin);

        // A missing nick, or one equal to the uin text ignoring case, shows the uin and is not
        // cached. For example, uin 12345 with nick "12345" displays "12345".
        if (nick == null || nick.equalsIgnoreCase(uinStr)) {
            contactData.setNick(uinStr);
        } else {
            nickName = nick;
            contactData.setNick(nickName);
            appInterface.getLoyalObs().setNick(uinStr, nickName);
        }

        String headPortrait = appInterface.getLoyalObs().getHeadPath(uinStr);
        // With a cached avatar path the head is set right away. Otherwise an async fetch is
        // started below, and its result comes back through onHeadChanged.
        if (headPortrait != null) {
            contactData.setHeadPath(headPortrait);
            needFetch = false;
        } else {
            needFetch = true;
        }

        contactsLayout.addContact(contactData);

        // Stored only after the layout has the contact, so refreshContactHead and
        // refreshContactNick can find and update the same ContactData object.
        contactViews.put(uin, new ContactViewInfo(0, contactData));
        QlinkProxyForQQ.getInstance().getUserInfo(String.valueOf(uin));
        if (needFetch) {
            appInterface.getLoyalObs().fetchAvatarAsync(uinStr);
        }
    }

    /**
     * Nulls the field after removing the callback so setTipsDisappearTimer can post again.
     */
    private void cancelTipsDisappearTimer() {
        if (tipsDisappearTimer != null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: cancel setted TipsSSDisappearTimer");

            handler.removeCallbacks(tipsDisappearTimer);
            tipsDisappearTimer = null;
        }
    }

    /**
     * Nulls the field after removing the callback so setTipsTimer can post again.
     */
    private void cancelTipsTimer() {
        if (tipsTimer != null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: cancel setted TipsSSTimer");

            handler.removeCallbacks(tipsTimer);
            tipsTimer = null;
        }
    }

    /**
     * Clears keep-screen-on immediately and drops any pending release, so a stale timer cannot run
     * later.
     */
    private void cancelKeepScreen() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: cancelkeepScreen");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (releaseScreenTimer != null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: cancelReleaseScreenOnTimer");

            handler.removeCallbacks(releaseScreenTimer);
            releaseScreenTimer = null;
        }
    }

    /**
     * Checks in a fixed order and stops at the first gap. First GPS on Oreo and later, then both
     * location permissions on API 23 and later, then permission to write system settings. Each gap
     * starts its dialog or request, whose answer returns through onActivityResult 1002, grant/deny
     * 1001 or onActivityResult 1003. The method returns true only when every check passes.
     */
    private boolean checkAllPermissions() {
        // 要求先检查GPS是否打开
        if (QlinkAppUtil.isOreoOrLater()
                && !QlinkUtil.isGpsEnabled(this)) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    "checkAllPermissionAllReady: gps not open");
            showLocationDialog();
            return false;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            // Both location permissions must be granted to pass.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                // Lets grant tell that this request came from here before it regenerates the code.
                waitingLocationPermission = true;
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                        "checkAllPermissionAllReady: no loc permission");
                requestPermissions(QlinkSendDefaultActivity.this, 1001,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION});
                return false;

            } else if (!Settings.System.canWrite(this)) {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                        "checkAllPermissionAllReady: can not write");
                requestWriteSettings();
                return false;
            }
        }

        return true;
    }

    /**
     * Removes every contact view, empties the map and clears the tips text. When called from
     * stopSending, stopped is already true, so only the timers are cancelled and the waiting text
     * is not restored.
     */
    private void clearAllContacts() {
        for (Long uin : contactViews.keySet()) {
            contactsLayout.removeContact(uin);
        }

        contactViews.clear();
        contactsLayout.setTips("");

        // Still sending: return to waiting, so tips appear again 22 seconds later.
        if (!stopped) {
            showWaitingText();
            cancelTipsTimer();
            setTipsTimer();
            cancelTipsDisappearTimer();
        } else {
            cancelTipsTimer();
            cancelTipsDisappearTimer();
        }
    }

    /**
     * An unknown uin is logged but still reaches the empty check below, so losing the last peer
     * returns the screen to waiting even if the map was already empty.
     */
    private void removeContact(long uin) {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: delContact " + uin);
        ContactViewInfo viewInfo = contactViews.remove(uin);
        if (viewInfo != null) {
            contactsLayout.removeContact(uin);
        } else {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: no viewinfo of " + uin);
        }

        // Mirrors clearAllContacts: waiting text and a fresh tips timer only while still sending.
        if (contactViews.size() == 0) {
            contactsLayout.setTips("");

            if (!stopped) {
                showWaitingText();
                cancelTipsTimer();
                setTipsTimer();
                cancelTipsDisappearTimer();
            } else {
                cancelTipsTimer();
                cancelTipsDisappearTimer();
            }
        }
    }

    /**
     * Setting the field to null here, and again in the dismiss listener, lets showExitConfirm open
     * a new dialog later.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Builds the ZXing hints: error correction level L, a UTF-8 charset only when
     * getCharsetForText finds a wide character, a version only when dataCapacity is not -1
     * (createQrBitmap passes -1), and no margin. Asking for 0 by 0 lets the writer return its
     * smallest matrix, one cell per module. Any encoding exception is printed and the method
     * returns null.
     */
    private BitMatrix createQrMatrix(String qrValue, int dataCapacity) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
                EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

        String encoding = getCharsetForText(qrValue);
        if (encoding != null) {
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        if (dataCapacity != -1) {
            hints.put(EncodeHintType.QR_VERSION,
                    qrVersionFor(dataCapacity));
        }
        hints.put(EncodeHintType.MARGIN, 0);

        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix result = null;
        try {
            result = writer.encode(qrValue, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Finishes after starting QlinkDefaultActivity and applies the transition animation resources.
     */
    private void goToDefaultActivity() {
        Intent startIntent = new Intent(this, QlinkDefaultActivity.class);
        startActivity(startIntent);
        finish();
        overridePendingTransition(2130771993, 2130771994);
    }

    /**
     * Forwards the file list, source type, peer uin, device type and the peer's cached nick, then
     * finishes, so going back does not return to this QR screen.
     */
    private void startPrepareActivity(int deviceType) {
        Intent querySetupIntent = new Intent(this,
                QlinkSendPrepareActivity.class);
        querySetupIntent.putExtra("string_from", fromType);
        querySetupIntent.putExtra("string_filepaths", filePaths);
        querySetupIntent.putExtra("_PEER_UIN_", String.valueOf(peerUin));
        querySetupIntent.putExtra("_FROM_QLINK_START_",
                fromQlinkStart);
        querySetupIntent.putExtra("_DEVICE_", deviceType);
        String nick = appInterface.getLoyalObs().getNick(String.valueOf(peerUin));
        querySetupIntent.putExtra("_PEER_NICK_", nick);
        startActivity(querySetupIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Returns "UTF-8" as soon as any char is above 0xFF, otherwise null, and then the writer uses
     * its default charset. "abc" gives null. The payload built in generateQrCode starts with
     * Chinese text, so it gets UTF-8.
     */
    protected static String getCharsetForText(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }

        return null;
    }

    /**
     * INVISIBLE rather than GONE keeps the space these views take in the layout.
     */
    private void hideStatusButtons() {
        statusTitleView.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        fadeTipsLayout(false);
    }

    private void hideMessagePanels() {
        errorPanel.setVisibility(View.GONE);
        errorButtonPanel.setVisibility(View.GONE);
    }

    /**
     * true fades from alpha 1 to 0 over 2 seconds and keeps the transparent last frame while
     * visibility stays VISIBLE. false hides at once. showTipsLayout clears the animation before
     * showing again.
     */
    private void fadeTipsLayout(boolean fade) {
        if (fade) {
            AlphaAnimation aa = new AlphaAnimation(1, 0);
            aa.setDuration(2000);
            aa.setFillAfter(true);
            tipsLayout.startAnimation(aa);
        } else {
            tipsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the views, wires the retry, contact and tab clicks, and hides the error and status
     * areas. The send-tab state set near the end is then switched by performClick on the receive
     * tab, so the screen opens on the receive panel at full brightness.
     */
    private void initUI() {
        selectedCountView = (TextView) findViewById(2131300651);
        // This is the unfiltered intent list. LoadFilesTask rewrites the label once filtering
        // finishes.
        selectedCountView.setText("已选" + filePaths.size() + "个文件");

        qrImage = (ImageView) findViewById(2131304730);
        tipsLayout = (RelativeLayout) findViewById(2131305754);

        errorText = (TextView) findViewById(2131298985);
        errorRetryButton = (TextView) findViewById(2131298988);
        errorPanel = (RelativeLayout) findViewById(2131298986);
        errorButtonPanel = (RelativeLayout) findViewById(2131298987);
        errorRetryButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        QlinkProxyForQQ.getInstance().reportAction("0X800475F", 1);
                        // Regenerates with refresh true. A successful run clears stopped and
                        // restarts all timers.
                        generateQrCode(true);
                        showWaitingText();
                        contactsLayout.setTips("");
                    }
                });

        sendPanel = (RelativeLayout) findViewById(2131296826);
        contactsLayout = (QlinkContactsRelativeLayout) findViewById(2131296825);
        contactsLayout
                .setContactViewClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QlinkProxyForQQ.getInstance().reportAction("0X8005CCD", 1);
                        QlinkContactsRelativeLayout.ContactData userData = (QlinkContactsRelativeLayout.ContactData) v
                                .getTag();
                        peerUin = userData.getUin();
                        String uin = String.valueOf(peerUin);
                        if (29 == appInterface.getLogicEngine()
                                .getPeerAppType(uin)) {
                            QlinkProxyForQQ.getInstance().reportAction("0X8004762", 1);
                        } else if (27 == appInterface
                                .getLogicEngine().getPeerAppType(uin)) {
                            QlinkProxyForQQ.getInstance().reportAction("0X8004761", 1);
                        } else {
                            QlinkProxyForQQ.getInstance().reportAction("0X8004761", 1);
                        }
                        Intent transferIntent = new Intent(
                                QlinkSendDefaultActivity.this,
                                QlinkTransferActivity.class);
                        transferIntent.putExtra("_MODE_",
                                1);
                        transferIntent.putExtra("_UIN_",
                                String.valueOf(peerUin));
                        transferIntent.putExtra("_FROM_SEARCH_PAGE_",
                                true);
                        transferIntent.putExtra(
                                "_FROM_QLINK_START_",
                                fromQlinkStart);
                        transferIntent.putExtra("string_filepaths",
                                filePaths);
                        transferIntent
                                .putExtra("_MANUAL_RECV_",
                                        true);
                        transferIntent.putExtra("_URL_DATA_",
                                urlData);
                        startActivity(transferIntent);
                        overridePendingTransition(2130771996, 2130771997);
                        finish();
                    }
                });

        statusTitleView = (TextView) findViewById(2131298989);
        retryButton = (TextView) findViewById(2131304246);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                QlinkProxyForQQ.getInstance().reportAction("0X800475F", 1);// 点击刷新按钮
                // The same regeneration as the error-panel retry above, driven by the status-area
                // retry button.
                generateQrCode(true);
                showWaitingText();
                contactsLayout.setTips("");
            }
        });

        hideMessagePanels();
        hideStatusButtons();

        receivePanel = (RelativeLayout) findViewById(2131303613);

        sendTab = (RelativeLayout) findViewById(2131296827);
        sendTabLabel = (TextView) findViewById(2131296829);
        receiveTabLabel = (TextView) findViewById(2131296828);
        receiveTab = (RelativeLayout) findViewById(2131298952);
        receiveTabHighlight = (TextView) findViewById(2131298954);
        receiveTabIcon = (TextView) findViewById(2131298953);

        sendTab.setOnClickListener(new View.OnClickListener() {
            // Resets brightness and shows the send panel. If sending is still active with no
            // peers, it restores the waiting text and hides the error and status areas.
            @Override
            public void onClick(View arg0) {
                QlinkUIUtil.resetBrightness(QlinkSendDefaultActivity.this);

                sendPanel.setVisibility(View.VISIBLE);
                sendTab.setClickable(false);
                sendTabLabel.setVisibility(View.VISIBLE);
                receiveTabLabel.setVisibility(View.GONE);
                sendTab.setBackgroundResource(2131235092);

                receivePanel.setVisibility(View.GONE);
                receiveTab.setClickable(true);
                receiveTabHighlight.setVisibility(View.GONE);
                receiveTabIcon.setVisibility(View.VISIBLE);
                receiveTab
                        .setBackgroundResource(2131235093);
                if (!stopped && (contactViews.size() == 0)) {
                    showWaitingText();
                    hideMessagePanels();
                    hideStatusButtons();
                    contactsLayout.setTips("");
                }

                QlinkProxyForQQ.getInstance().reportAction("0X8005CC7", 1);
            }
        });

        receiveTab.setOnClickListener(new View.OnClickListener() {
            // Sets full brightness, shows the receive panel and hides the waiting progress and
            // tips.
            @Override
            public void onClick(View arg0) {
                QlinkUIUtil.setFullBrightness(QlinkSendDefaultActivity.this);
                sendPanel.setVisibility(View.GONE);
                sendTab.setClickable(true);
                sendTabLabel.setVisibility(View.GONE);
                receiveTabLabel.setVisibility(View.VISIBLE);
                sendTab.setBackgroundResource(2131235091);

                receivePanel.setVisibility(View.VISIBLE);
                receiveTab.setClickable(false);
                receiveTabHighlight.setVisibility(View.VISIBLE);
                receiveTabIcon.setVisibility(View.GONE);
                receiveTab
                        .setBackgroundResource(2131235094);
                hideWaitingProgress();
                fadeTipsLayout(false);

                QlinkProxyForQQ.getInstance().reportAction("0X8005CC6", 1);
            }
        });

        sendTab.setClickable(false);
        sendTabLabel.setVisibility(View.VISIBLE);
        receiveTabLabel.setVisibility(View.GONE);
        sendTab.setBackgroundResource(2131235092);

        receiveTab.setClickable(true);
        receiveTabHighlight.setVisibility(View.GONE);
        receiveTabIcon.setVisibility(View.VISIBLE);
        receiveTab.setBackgroundResource(2131235093);

        waitingText = (TextView) findViewById(2131304643);
        waitingProgress = (ProgressBar) findViewById(2131304764);

        findViewById(2131301863).setVisibility(View.GONE);
        TextView menuTitle = (TextView) findViewById(2131306879);
        menuTitle.setText(2131757692);
        // Runs the receive-tab listener above, including its report call, so the listener logic
        // sets the initial tab instead of being duplicated.
        receiveTab.performClick();
    }

    /**
     * Every call restarts the 60-second window. Any pending release is removed and a new one
     * posted, so the flag clears 60 seconds after the latest call. An off screen is only logged,
     * and the flag is set anyway.
     */
    private void keepScreenOn() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: keepScreen");
        {
            boolean on = appInterface.getLoyalObs().isScreenOn();
            if (!on) {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: keepScreenOn. but screen is off");
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (releaseScreenTimer != null) {
            handler.removeCallbacks(releaseScreenTimer);
        }

        releaseScreenTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: ReleaseScreenOn Timer running...");
                getWindow()
                        .clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                releaseScreenTimer = null;
            }
        };

        handler.postDelayed(releaseScreenTimer, 60 * 1000);
    }

    /**
     * Matches the QR side length of 17 + 4 × version modules. 21 gives version 1, and 25 gives (4
     * / 4) + 1 = 2. Values under 21 map to 1 and values over 177 to 39.
     */
    protected static int qrVersionFor(int expectedDataCapacity) {
        if (expectedDataCapacity < 21) {
            return 1;
        } else if (expectedDataCapacity > 177) {
            return 39;
        } else {
            return ((expectedDataCapacity - 21) / 4) + 1;
        }
    }

    /**
     * Ignores paths that do not exist. Long.valueOf throws for non-numeric text. A known contact
     * gets the new head path on its shared ContactData, and the whole layout is redrawn.
     */
    private void refreshContactHead(String sUin, String path) {
        QlinkAppUtil.normalizeText(sUin);
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: refreshContactHead " + sUin + " path:" + path);
        if (!FileUtil.fileExists(path)) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: refreshContactHead path is err ");
            return;
        }

        long uin = Long.valueOf(sUin);
        if (contactViews.containsKey(uin)) {
            ContactViewInfo viewInfo = contactViews.get(uin);
            int key = viewInfo.key;
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: refreshContactHead. key:" + key + " uin:"
                            + uin);
            viewInfo.contact.setHeadPath(path);

            contactsLayout.refreshAll();
        } else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: refreshContactHead no find in mSearchedUin2Key. uin:"
                            + uin);
        }
    }

    /**
     * Drops null values and nicks equal to the uin ignoring case, so a placeholder does not
     * overwrite a real nick. Long.valueOf throws for non-numeric text, and an unknown uin is only
     * logged.
     */
    private void refreshContactNick(String sUin, String nick) {
        if (sUin == null || nick == null) {
            return;
        }

        if (sUin.equalsIgnoreCase(nick)) {
            return;
        }

        long uin = Long.valueOf(sUin);
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: onGetUserInfo uin:" + uin + " nick:" + nick);
        if (contactViews.containsKey(uin)) {
            ContactViewInfo viewInfo = contactViews.get(uin);
            int key = viewInfo.key;
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: onGetUserInfo refresh ui. key:" + key + " uin:"
                            + uin);

            if (nick != null) {
                viewInfo.contact.setNick(nick);
                contactsLayout.refreshAll();
            } else {
                QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: onGetUserInfo uin:" + uin + " nick=nlll");
            }
        } else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: onGetUserInfo no find in mSearchedUin2Key. uin:" + uin);
        }
    }

    /**
     * Hides the tips 20 seconds after they are shown. If one is already pending, no second one is
     * posted.
     */
    private void setTipsDisappearTimer() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: set TipsSSDisappearTimer");

        if (tipsDisappearTimer != null) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: TipsSSDisappearTimer had be setted");
            return;
        }

        tipsDisappearTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: TipsSSDisappearTimer running...");
                fadeTipsLayout(false);
                tipsDisappearTimer = null;
            }
        };
        handler.postDelayed(tipsDisappearTimer, 20 * 1000);
    }

    /**
     * Shows the tips after 22 seconds, and showTipsLayout then starts the 20-second disappear
     * timer. With no peer arriving, the tips show at 22 s and hide at 42 s.
     */
    private void setTipsTimer() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: set TipsSSTimer");

        if (tipsTimer != null) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: TipsSSTimer had be setted");
            return;
        }

        tipsTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: TipsSSTimer running...");
                showTipsLayout();
                tipsTimer = null;
            }
        };
        handler.postDelayed(tipsTimer, 22 * 1000);
    }

    /**
     * Makes the title and button visible and sets their text. hideStatusButtons reverses it.
     */
    private void showRetryStatus(String message, String button) {
        statusTitleView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        statusTitleView.setText(message);
        retryButton.setText(button);
    }

    /**
     * Only one dialog at a time. Confirm stops with notify set and leaves the screen; cancel only
     * closes the dialog. The dismiss listener clears the field however the dialog closes.
     */
    private void showExitConfirm() {
        if (confirmDialog != null) {
            return;
        }

        confirmDialog = DialogUtil.createCustomDialog(this,
                230, getString(2131763608),
                getString(2131763634),
                2131763588, 2131763590,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QlinkProxyForQQ.getInstance().reportAction("0X8005662", 1);
                        dismissConfirmDialog();
                        stopSending(true);
                        if (fromQlinkStart) {
                            goToDefaultActivity();
                        } else {
                            finish();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissConfirmDialog();
                    }
                });

        confirmDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        confirmDialog = null;
                    }
                });
        confirmDialog.show();
    }

    /**
     * Paired with hideMessagePanels, which generateQrCode calls after a successful regeneration.
     */
    private void showErrorTip(String tip) {
        errorPanel.setVisibility(View.VISIBLE);
        errorButtonPanel.setVisibility(View.VISIBLE);
        errorText.setText(tip);
    }

    /**
     * On Oreo and later with GPS off, it shows the lazily built dialog. Its cancel button finishes
     * the activity, and its other button opens location settings with request code 1002. If GPS is
     * on by the end, a showing dialog is dismissed.
     */
    private void showLocationDialog() {
        if (QlinkAppUtil.isOreoOrLater()) {
            if (!QlinkUtil.isGpsEnabled(this)) {
                if (null == locationDialog) {
                    locationDialog = DialogUtil.createOpenGpsDialog(this,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (null != locationDialog) {
                                        locationDialog.dismiss();
                                    }
                                    finish();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 1002);
                                }
                            });
                }
                locationDialog.show();
            }
        }

        if (QlinkUtil.isGpsEnabled(this)) {
            if (null != locationDialog && locationDialog.isShowing()) {
                locationDialog.dismiss();
            }
        }
    }

    /**
     * clearAnimation drops any kept fade frame so the layout is really visible again, then the
     * 20-second disappear timer starts.
     */
    private void showTipsLayout() {
        tipsLayout.clearAnimation();
        tipsLayout.setVisibility(View.VISIBLE);
        setTipsDisappearTimer();
        QlinkProxyForQQ.getInstance().reportAction("0X8005CCF",
                1);
    }

    private void showWaitingText() {
        waitingProgress.setVisibility(View.VISIBLE);
        waitingText.setVisibility(View.VISIBLE);
        waitingText.setText("请对方打开快传，选择接收...");
    }

    /**
     * Nulls the field after removing the callback so setTimeoutTimer can post again.
     */
    protected void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: cancel setted TimeoutTimer");
            handler.removeCallbacks(timeoutTimer);
            timeoutTimer = null;
        }
    }

    /**
     * Builds a new code and session, encodes them into the QR image and prepares sending. It draws
     * a random value and redraws once if it is 0, then reduces it modulo 9999. The session tag
     * uses at most two model characters; for example "Pixel" gives "Pi" and a one-letter model
     * keeps that letter.
     */
    private void generateQrCode(boolean refresh) {
        randomNumber = QlinkUtil.randomPositiveInt();
        if (randomNumber == 0) {
            randomNumber = QlinkUtil.randomPositiveInt();
        }
        randomNumber = randomNumber % 9999;
        String deviceModel = DeviceInfoMonitor.getModel();
        int nameLength = deviceModel.length();
        int endPos = nameLength >= 2 ? 2 : nameLength;
        String nameStr = deviceModel.substring(0, endPos);
        sessionTag = "QQ_" + nameStr + "_"
                + QlinkUtil.encodeId(appInterface.getLongAccountUin());

        String encodedNick = null;
        try {
            // A null selfNick makes encode throw, which is caught here, and the account is used as
            // the name below.
            encodedNick = URLEncoder.encode(selfNick, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String encodedName = encodedNick == null ? appInterface.getAccount()
                : encodedNick;

        String urlTail = "u=" + QlinkHelper.encodeAccount(appInterface.getAccount())
                + "&n=" + QlinkHelper.encodeNick(encodedName) + "&o=2"
                + "&k=" + randomNumber + "&p=" + sessionTag;

        // The payload is the scheme and path, then i= with a prompt text, followed by the u, n, o,
        // k and p parameters built above.
        urlData = "请用QQ5.7及以上版本扫码接收"+"&" + urlTail;
        urlData = "qqf2f://qf/?"+"i="+urlData;
        qrBitmap = this.createQrBitmap(
                urlData,
                false
        );

        // A failed bitmap, whether from encoding or from running out of memory at 600 by 600,
        // stops sending and shows the same retry state as a failed connection.
        if (qrBitmap == null) {
            stopSending(false);
            showErrorTip("生成文件二维码失败，请刷新重试。");
            hideWaitingProgress();
            showRetryStatus("连接创建失败，请刷新重试。", "刷新");
            contactsLayout.setTips("");
            return;
        }
        qrImage.setVisibility(View.VISIBLE);
        qrImage.setImageBitmap(qrBitmap);

        // prepareSend runs only after the QR bitmap exists, with the same random code and session
        // tag that were encoded into the URL.
        appInterface.getLoyalObs().prepareSend(randomNumber, null, sessionTag, refresh);
        // stopped turns false only once the bitmap and prepareSend are in place.
        stopped = false;
        hideMessagePanels();
        hideStatusButtons();
        keepScreenOn();
        // Each timer is cancelled before being set because the set methods refuse while a callback
        // is pending. The timeout is 60 × 1000 × 3 = 180000 ms, three minutes.
        cancelTimeoutTimer();
        setTimeoutTimer(60 * 1000 * 3);
        cancelTipsTimer();
        setTipsTimer();
        cancelTipsDisappearTimer();
    }

    /**
     * Also empties the text, so showWaitingText must set it again.
     */
    private void hideWaitingProgress() {
        waitingProgress.setVisibility(View.GONE);
        waitingText.setVisibility(View.GONE);
        waitingText.setText("");
    }

    /**
     * notify true stops through the observer's stopWork, used when the user leaves. false stops
     * only the engine's processor, used on errors and timeout. stopped is set first so
     * clearAllContacts and the timers see it.
     */
    private void stopSending(boolean notify) {
        stopped = true;
        if (notify) {
            appInterface.getLoyalObs().stopWork();
        } else {
            appInterface.getLogicEngine().stopProcessor();
        }
        cancelKeepScreen();
        cancelTimeoutTimer();

        clearAllContacts();
    }

    @Override
    public void IOnWindowFocusChanged(boolean hasFocus) {
        super.IOnWindowFocusChanged(hasFocus);
        if (!windowFocusHandled && hasFocus) {
            windowFocusHandled = true;
        } else {
            return;
        }

        QlinkWaveBgRelativeLayout parentLayout = (QlinkWaveBgRelativeLayout) this.findViewById(2131306938);
        parentLayout.setBackgroundColor(getResources().getColor(2131100577));
        parentLayout.invalidate();

        RelativeLayout qrcodeParentLayout = (RelativeLayout) this.findViewById(2131304480);
        qrcodeParentLayout.setBackgroundColor(getResources().getColor(2131100577));
        qrcodeParentLayout.invalidate();

        LinearLayout busyLayout = (LinearLayout) this.findViewById(2131301863);
        busyLayout.setBackgroundColor(getResources().getColor(2131100577));
        busyLayout.invalidate();

        RelativeLayout contentLayout = (RelativeLayout) this.findViewById(2131305098);
        contentLayout.setBackgroundColor(getResources().getColor(2131100577));
        contentLayout.invalidate();
    }

    @TargetApi(23)
    public void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (!Settings.System.canWrite(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getOutActivity().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getOutActivity().startActivityForResult(intent, 1003);
                }
            } catch (Exception e) {
                e.printStackTrace();
                QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: checkPermissions exception:" + e);
            }
        }
    }

    /**
     * Draws the matrix one pixel per module, opaque black for set cells and 0xfff5f5f5 for the
     * rest, then scales it onto a 600 by 600 bitmap. For a 45-module matrix each module spans
     * about 600 / 45 ≈ 13.3 pixels. The errorCorrection argument is not read.
     */
    public Bitmap createQrBitmap(String qrValue, boolean errorCorrection) {
        BitMatrix qrMatrix = createQrMatrix(qrValue, -1);
        if (qrMatrix == null) {
            return null;
        }
        int codeSize = qrMatrix.getWidth();
        int[] pixels = new int[codeSize * codeSize];
        for (int row = 0; row < codeSize; row++) {
            for (int col = 0; col < codeSize; col++) {
                // BitMatrix.get takes x then y, so the column comes first while the pixel index is
                // row-major.
                if (qrMatrix.get(col, row)) {
                    pixels[row * codeSize + col] = 0xff000000;
                } else {
                    pixels[row * codeSize + col] = 0xfff5f5f5;
                }
            }
        }
        Bitmap smallBmp = Bitmap.createBitmap(codeSize, codeSize,
                Bitmap.Config.ARGB_8888);
        smallBmp.setPixels(pixels, 0, codeSize, 0, 0, codeSize, codeSize);

        Bitmap bigBmp = null;
        try {
            // On OutOfMemoryError it tries once more after System.gc. A second failure returns
            // null, which generateQrCode treats as a failed code.
            bigBmp = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oome) {
            System.gc();
            try {
                bigBmp = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        Canvas canvas = new Canvas(bigBmp);
        canvas.drawBitmap(smallBmp, null, new Rect(0, 0, 600, 600), null);
        return bigBmp;
    }

    @Override
    public void deny(int paramInt, String[] perms, int[] paramArrayOfInt) {
        if (Build.VERSION.SDK_INT < 23)
            return;
        switch (paramInt) {
            case 1001:
                int i = paramArrayOfInt.length;
                for (int j = 0; j < i; j++) {
                    if (paramArrayOfInt[j] != PackageManager.PERMISSION_GRANTED) {
                        DialogUtil.showPermissionDeniedDialog(getOutActivity(), perms, paramArrayOfInt);
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void grant(int paramInt, String[] perms, int[] paramArrayOfInt) {
        if (Build.VERSION.SDK_INT < 23)
            return;
        switch (paramInt) {
            case 1001:
                if (QLog.isColorLevel()) {
                    QLog.i(TAG, 2, "grant " + paramInt);
                }
                if (waitingLocationPermission) {
                    if ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        waitingLocationPermission = false;
                        if (checkAllPermissions()) {
                            generateQrCode(true);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Fires timeoutMillis after being set, three minutes when set from generateQrCode. If sending
     * is still active, it stops without notifying the observer, shows the expired-code error,
     * offers a retry that regenerates the code, and shows the tips. After a stop it does nothing.
     */
    protected void setTimeoutTimer(long timeoutMillis) {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: set TimeoutTimer");

        if (timeoutTimer != null) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: TimeoutTimer had be setted");
            return;
        }

        timeoutTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: TimeoutTimer running...");
                if (stopped) {
                    return;
                }
                QlinkProxyForQQ.getInstance().reportAction("0X8005661", 1);
                stopSending(false);
                showErrorTip("二维码已失效，请刷新重试。");
                hideWaitingProgress();
                showRetryStatus("未找到附近的接收方", "继续等待");
                showTipsLayout();
                contactsLayout.setTips("");
                timeoutTimer = null;
            }
        };
        handler.postDelayed(timeoutTimer, timeoutMillis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelInfo,
                "onActivityResult:" + requestCode);

        if (1002 == requestCode) {
            if (QlinkUtil.isGpsEnabled(this)) {
                if (null != locationDialog && locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }
            }

            if (checkAllPermissions()) {
                generateQrCode(true);
            }

        } else if (1003 == requestCode) {
            generateQrCode(true);

            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                hasPermission = false;
            } else {
                if (!Settings.System.canWrite(this)) {
                    hasPermission = false;
                }
            }

            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelInfo,
                    "onActivityResult can write setting " + hasPermission);
        }
    }

    @Override
    protected boolean onBackEvent() {
        if (!stopped) {
            showExitConfirm();
        } else {
            stopSending(true);
            if (fromQlinkStart) {
                goToDefaultActivity();
            } else {
                finish();
            }
        }

        return true;
    }

    /**
     * 沉浸式状态栏下，按状态栏高度调整右上方图片和标题布局的位置。
     */
    @Override
    public void setContentViewNoTitle(int paramInt) {
        if (mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
            mDensity = getResources().getDisplayMetrics().density;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = LayoutInflater.from(this).inflate(paramInt, null, false);
            int statusHeight = ImmersiveUtils.getStatusBarHeight(this);
            // 偏移右上方的图片，所以扣出状态栏的高度
            ImageView imageView = (ImageView) contentView.findViewById(2131297015);
            RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            imageLayout.topMargin -= statusHeight;
            imageLayout.height += statusHeight;
            imageView.setLayoutParams(imageLayout);
            imageView.invalidate();
            // 偏移文字
            RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) contentView
                    .findViewById(2131304412).getLayoutParams();
            titleLayout.topMargin += statusHeight;
            contentView.findViewById(2131304412).setLayoutParams(titleLayout);
            contentView.findViewById(2131304412).invalidate();
            setContentView(contentView, false);
            init(getIntent());
        } else {
            super.setContentViewNoTitle(paramInt);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentViewNoTitle(2131494329);
        leftView.setText(2131763629);
        setupFileRecordButton();
        filerecordView.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        filePaths = intent.getStringArrayListExtra("string_filepaths");
        fromType = intent.getIntExtra("string_from", -1);
        selfNick = appInterface.getLoyalObs().getNick(appInterface.getAccount());
        fromQlinkStart = getIntent().getBooleanExtra(
                "_FROM_QLINK_START_", false);

        appInterface.getLoyalObs().setInReadySendPage(true);

        initUI();
        appInterface.getLogicEngine().addObserver(engineListener);
        appInterface.getLoyalObs().addObserver(loyalObserver);

        handler = new Handler();

        // After stopping any earlier work, the observer's work state is rebuilt from its current
        // fields: state, peer uin, peer nick, transferring count and the final flag. Only the
        // first argument is set to true and the fifth to 1.
        appInterface.getLoyalObs().stopWork();
        QlAndQQInterface.WorkState prevState = new QlAndQQInterface.WorkState(true,
                appInterface.getLoyalObs().getWorkState().mState,
                appInterface.getLoyalObs().getWorkState().mPeerUin, appInterface.getLoyalObs().getWorkState().mPeerNick,
                1, appInterface.getLoyalObs().getWorkState().mTransferingCount,
                appInterface.getLoyalObs().getWorkState().mForIphone);
        appInterface.getLoyalObs().setWorkState(prevState);

        boolean firstEnter = intent.getBooleanExtra("_FIRST_ENTER_",
                false);
        // The network info is recorded only when the caller passes "_FIRST_ENTER_" as true.
        if (firstEnter) {
            appInterface.getLogicEngine().recordUserNetworkInfo();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                generateQrCode(false);
                showWaitingText();
            }
        }, 600);

        loadFileList();
        QlinkProxyForQQ.getInstance().reportAction("0X8004763", 1);
        QlinkProxyForQQ.getInstance().reportAction("0X8005660", 1);
    }

    @Override
    public void onDestroy() {
        appInterface.getLogicEngine().deleteObserver(engineListener);
        appInterface.getLoyalObs().deleteObserver(loyalObserver);
        appInterface.getLoyalObs().setInReadySendPage(false);
        cancelTimeoutTimer();
        cancelTipsDisappearTimer();
        cancelTipsTimer();
        cancelKeepScreen();
        if (loadFilesTask != null) {
            loadFilesTask.cancel(true);
            loadFilesTask = null;
        }

        hideWaitingProgress();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackEvent();
            return true;
        }

        return false;
    }
}
