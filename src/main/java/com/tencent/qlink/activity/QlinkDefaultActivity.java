/*
 * Hosts the default peer-to-peer file transfer page: it offers send and receive entries, keeps a
 * background pre-scan running while the page is visible, and hands results from child screens on
 * to the send or receive pages. onCreate inflates the layout, registers loyalObserver, checks
 * permissions and starts the pre-scan; onDestroy unregisters the observer and stops the scan. The
 * observer callbacks and setPauseTimer/cancelPauseTimer share the single pauseTimer field, so at
 * most one delayed stop is pending. onActivityResult and the observer's onBundle both forward file
 * paths to QlinkSendDefaultActivity, marked with _FROM_QLINK_START_, and then close this page.
 */
package com.tencent.qlink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.example.qlink.R;
import com.tencent.biz.qrcode.activity.ScannerActivity;
import com.tencent.mobileqq.activity.AddFriendLogicActivity;
import com.tencent.mobileqq.activity.SplashActivity;
import com.tencent.mobileqq.activity.aio.AIOUtils;
import com.tencent.mobileqq.app.FontSettingManager;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlinkPluginProxyActivity;

import java.util.ArrayList;

public class QlinkDefaultActivity extends QlinkBaseActivity {
    private static String logTag = "QlinkDefaultActivity";

    /**
     * The pending delayed stop of the pre-scan, or null when none is scheduled; set by
     * setPauseTimer, cleared by cancelPauseTimer and by the Runnable itself when it fires.
     */
    private Runnable pauseTimer;

    private RelativeLayout fileSendLayout;
    private RelativeLayout recvLayout;

    /**
     * Account and nickname passed in the launch intent; addUin is nulled after its add-friend
     * dialog is shown so the dialog appears at most once.
     */
    private String addUin;
    private String addNick;
    /**
     * Guards the one-time background colour change in IOnWindowFocusChanged.
     */
    private boolean bgColorApplied = false;

    /**
     * Created in onCreate only after the observer is registered, so a callback arriving before
     * that finds it null and setPauseTimer only logs.
     */
    private Handler handler;

    /**
     * Removes a pending stop from the handler and clears the field, so a later setPauseTimer can
     * schedule a fresh one; does nothing when no timer is pending.
     */
    private void cancelPauseTimer() {
        if (pauseTimer != null) {
            QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: cancel setted PreScanPauseTimer");

            handler.removeCallbacks(pauseTimer);
            pauseTimer = null;
        }
    }

    /**
     * Returns true on API levels below 23, where runtime permissions do not apply. Otherwise
     * coarse location, fine location and camera are checked in turn, stopping at the first one
     * missing; if any is missing, all three are requested together with code 223 and false is
     * returned, so the caller skips the pre-scan and onRequestPermissionsResult starts it instead.
     */
    private boolean checkLocationPermissions() {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                enabled = getOutActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (enabled) {
                    enabled = getOutActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }
                if (enabled) {
                    enabled = getOutActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                }

                if (!enabled) {
                    // The request is only made through QlinkPluginProxyActivity; with any other
                    // outer activity nothing is requested and the method simply returns false.
                    if (getOutActivity() instanceof QlinkPluginProxyActivity) {
                        ((QlinkPluginProxyActivity) getOutActivity())
                                .requestPermissions(this,
                                        223,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.CAMERA});
                    }
                }
            } catch (Exception e) {
                // On an exception the method returns whatever enabled held at that point, e.g.
                // true if the first check itself threw.
                e.printStackTrace();
                QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: checkLocationPermissions exception:" + e);
            }
        }

        return enabled;
    }

    /**
     * Opens the chat screen through SplashActivity, copying the child's extras into a new Bundle
     * so later changes to the original do not reach the intent.
     */
    private void openAioWithExtras(Bundle extras) {
        Intent intent = AIOUtils.setOpenAIOIntent(
                new Intent(getApplicationContext(), SplashActivity.class),
                new int[]{2});

        intent.putExtras(new Bundle(extras));
        // CLEAR_TOP closes the activities stacked above an existing SplashActivity instead of
        // adding another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Schedules a stop of the pre-scan 20 s (20 * 1000 ms) later. If a timer is already pending it
     * is not rescheduled, so the first deadline stands, e.g. background at 0 s and screen off at 5
     * s still fire at 20 s.
     */
    private void setPauseTimer() {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose,
                "UI_LOG: set PreScanPauseTimer");

        if (this.pauseTimer != null) {
            QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: PreScanPauseTimer had be setted");
        } else {
            this.pauseTimer = new Runnable() {
                @Override
                public void run() {
                    QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose,
                            "UI_LOG: PreScanPauseTimer running...:");

                    // The condition is checked again when the timer fires, so a return to the
                    // foreground with the screen on keeps the scan running even if the timer was
                    // not cancelled.
                    if (appInterface.isInBackground()
                            || !appInterface.getLoyalObs().isScreenOn()) {
                        // 当前没有界面显示 或者 屏幕已灭
                        appInterface.getLogicEngine().stopPreScan();
                    }

                    // Clearing the field lets the next background or screen-off event schedule a
                    // new timer.
                    pauseTimer = null;
                }
            };

            if (this.handler != null) {
                this.handler.postDelayed(pauseTimer, 20 * 1000);
            } else {
                QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelVerbose,
                        "UI_LOG: setPreScanPauseTimer handle is null");
            }
        }
    }

    /**
     * Reacts to app and screen state from QlinkLoyalObs: foreground or screen-on cancels the
     * pending stop and restarts the pre-scan, background or screen-off schedules the delayed stop.
     * Each state callback returns early while the activity is finishing.
     */
    private QlinkLoyalObs.Cb loyalObserver = new QlinkLoyalObs.Cb() {
        @Override
        protected void onForeground() {
            if (isFinishing()) {
                return;
            }

            cancelPauseTimer();
            appInterface.getLogicEngine().startPreScan();
        }

        @Override
        protected void onBackground() {
            if (isFinishing()) {
                return;
            }

            setPauseTimer();

        }

        @Override
        protected void onScreenState(boolean screenOn) {
            if (isFinishing()) {
                return;
            }

            if (screenOn) {
                // With the screen on but the app still in the background, nothing changes and a
                // pending stop stays in place.
                if (!appInterface.isInBackground()) {
                    cancelPauseTimer();
                    appInterface.getLogicEngine().startPreScan();
                }
            } else {
                setPauseTimer();
            }
        }

        @Override
        protected void onCountChanged(int nCount) {
            // A count of exactly 1 closes this page; other values are ignored.
            if (nCount == 1) {
                finish();
            }
        }

        @Override
        protected void onBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }

            // Only bundles whose _PgIndex_ is 4 are handled; a missing key reads as -1 and is
            // ignored.
            int pgIdx = bundle.getInt("_PgIndex_", -1);
            if (4 != pgIdx) {
                return;
            }

            ArrayList<String> filepaths = bundle
                    .getStringArrayList("string_filepaths");
            // The source code and the file list are forwarded unchanged; if the keys are missing
            // these are -1 and null.
            int fromWhere = bundle.getInt("string_from", -1);

            Intent intent = new Intent(QlinkDefaultActivity.this, QlinkSendDefaultActivity.class);
            intent.putExtra("string_from", fromWhere);
            intent.putExtra("string_filepaths", filepaths);
            intent.putExtra("_FROM_QLINK_START_", true);
            startActivity(intent);

            finish();
        }
    };

    private void initUI() {
        // The send entry holds a keep lock while the file selector is open; onActivityResult
        // releases it for codes 108 and 106.
        this.fileSendLayout = (RelativeLayout) this.findViewById(R.id.file_send_layout);
        this.fileSendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QlinkProxyForQQ.getInstance().reportAction("0X8004751", 1);
                appInterface.getLoyalObs().acquireKeepLock();

                FileManagerUtil.startFileSelector(QlinkDefaultActivity.this, null, 222, false, 2);
            }
        });
        this.recvLayout = (RelativeLayout) this.findViewById(R.id.file_recv_layout);
        this.recvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QlinkProxyForQQ.getInstance().reportAction("0X8004752", 1);

                // The receive entry replaces this page rather than stacking on top of it.
                Intent intent = new Intent(QlinkDefaultActivity.this, QlinkRecvDefaultActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out_left);
            }
        });
        fileSendLayout.setVisibility(View.VISIBLE);
        recvLayout.setVisibility(View.VISIBLE);
        // At font levels above 17.0 both entries move down by 20 px, e.g. a bottom margin of 60
        // becomes 40, so the larger text still fits.
        if (FontSettingManager.getFontLevel() > 17.0f) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recvLayout
                    .getLayoutParams();
            params.bottomMargin -= 20;
            recvLayout.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) fileSendLayout.getLayoutParams();
            params.bottomMargin -= 20;
            fileSendLayout.setLayoutParams(params);
        }

        ((ImageView) findViewById(R.id.btn_left_arrow)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.btn_right_arrow)).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.title_text_view)).setText(this.getResources().getString(
                R.string.qlink_default_page_title));

        ((QlinkWaveBgRelativeLayout) this.findViewById(R.id.root))
                .setVisibility(View.GONE);
    }

    @Override
    public void setContentViewNoTitle(int resId) {
        // With immersive mode on, the layout extends under the status bar. The decorative image is
        // stretched upward by the status bar height and the title bar is pushed down by the same
        // amount, e.g. with a 24 px bar and margins of 0, the image gets topMargin -24 and height
        // +24 while the title bar gets topMargin 24.
        if (mNeedStatusTrans && (1 == ImmersiveUtils.isSupporImmersive())) {
            this.mDensity = getResources().getDisplayMetrics().density;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View customContent = LayoutInflater.from(this).inflate(resId, null, false);

            int statusHeight = ImmersiveUtils.getStatusBarHeight(this);
            ImageView statusBar = (ImageView) customContent.findViewById(R.id.iphone_onclick);
            RelativeLayout.LayoutParams ivContentLp = (RelativeLayout.LayoutParams) statusBar.getLayoutParams();
            ivContentLp.topMargin -= statusHeight;
            ivContentLp.height += statusHeight;
            statusBar.setLayoutParams(ivContentLp);
            statusBar.invalidate();

            RelativeLayout titleBar = (RelativeLayout) customContent.findViewById(R.id.title_bar);
            RelativeLayout.LayoutParams rlContentLp = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
            rlContentLp.topMargin += statusHeight;
            titleBar.setLayoutParams(rlContentLp);
            titleBar.invalidate();

            setContentView(customContent, false);
            // This branch calls init itself because it replaces the base implementation instead of
            // delegating to it.
            init(getIntent());
        } else {
            super.setContentViewNoTitle(resId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must exist before leftView, the file-record button and initUI are used
        // below.
        setContentViewNoTitle(R.layout.activity_qlink_default);

        leftView.setText(R.string.qlink_main_activity_title);

        setupFileRecordButton();

        // The returned value is ignored here.
        this.appInterface.getLoyalObs().getNick(this.appInterface.getAccount());

        this.addNick = getIntent().getStringExtra("_ADD_UIN_NICK_");
        this.addUin = getIntent().getStringExtra("_ADD_UIN_");

        // Registered before the pre-scan starts so that background and screen changes are seen
        // from the start; onDestroy removes it again.
        this.appInterface.getLoyalObs().addObserver(this.loyalObserver);

        this.appInterface.getLoyalObs().setInDefaultPage(true);

        this.initUI();

        if (getIntent().getBooleanExtra("_FIRST_ENTER_", false)) {
            this.appInterface.getLogicEngine().recordUserNetworkInfo();
        }

        this.handler = new Handler();

        // When permissions are missing, the scan is started later from onRequestPermissionsResult.
        if (this.checkLocationPermissions()) {
            // 如果有权限，然后进行扫描
            this.appInterface.getLogicEngine().startPreScan();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate in reverse order before stopping the scan.
        this.appInterface.getLoyalObs().setInDefaultPage(false);
        this.appInterface.getLoyalObs().deleteObserver(this.loyalObserver);

        // Qlink退出时停止扫描
        appInterface.getLogicEngine().stopPreScan();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackEvent and consumed; every other key returns false without
        // reaching the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackEvent();
            return true;
        }

        return false;
    }

    @Override
    protected boolean onBackEvent() {
        // 退出默认页面
        QlinkProxyForQQ.getInstance().notifyPeerState(1);

        // The transition arguments are raw resource ids rather than R references.
        finish();
        overridePendingTransition(2130771993, 2130771994);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The intent to the send page is built up front; a case only needs to add string_from and
        // string_filepaths and set needStartActivity.
        boolean needStartActivity = false;
        boolean delayStart = false;
        Intent intent = new Intent(QlinkDefaultActivity.this, QlinkSendDefaultActivity.class);
        intent.putExtra("_FROM_QLINK_START_", true);

        switch (requestCode) {
            // Result code 10 with data carries a single path in _FILE_PATH_, wrapped in a
            // one-element list with string_from 6. RESULT_OK instead opens the chat screen with
            // the child's extras, passes the result up and closes this page with no animation. Any
            // other code, or 10 without data, only releases the lock.
            case 108:
                this.setInQQPage(false);

                this.appInterface.getLoyalObs().releaseKeepLock();
                if (10 == resultCode) {
                    if (data != null) {
                        String filepath = data
                                .getStringExtra("_FILE_PATH_");

                        ArrayList<String> filePaths = new ArrayList<>();
                        filePaths.add(filepath);

                        intent.putExtra("string_from", 6);
                        intent.putExtra("string_filepaths",
                                filePaths);

                        needStartActivity = true;
                    }
                } else if (Activity.RESULT_OK == resultCode) {
                    if (data != null && data.getExtras() != null) {
                        openAioWithExtras(data.getExtras());
                    }
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    overridePendingTransition(0, 0);
                    needStartActivity = false;
                }
                break;
            case 106:
                this.setInQQPage(false);
                this.appInterface.getLoyalObs().releaseKeepLock();

                // A list of selected paths is forwarded with string_from 2. delayStart makes the
                // send page open after 900 ms rather than at once.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        ArrayList<String> filePaths = data
                                .getStringArrayListExtra("string_filepaths");

                        intent.putExtra("string_from", 2);
                        intent.putExtra("string_filepaths",
                                filePaths);
                        needStartActivity = true;
                        delayStart = true;
                    }
                }
                break;
            case 87:
                // On RESULT_OK the scanner opens after a 300 ms delay with from set to qlink; this
                // page stays open.
                if (resultCode == android.app.Activity.RESULT_OK) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(QlinkDefaultActivity.this.getApplicationContext(),
                                    ScannerActivity.class);
                            intent.putExtra("from", "qlink");
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out_left);
                        }
                    }, 300);
                }
                break;
            default:
                break;
        }

        // The delayed path and the direct path run the same three steps, starting the send page
        // before finishing this one.
        if (needStartActivity) {
            if (delayStart) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out_left);
                        finish();
                    }
                }, 900);
            } else {
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out_left);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The pre-scan is started for code 223 whether or not the permissions were granted; the
        // first denied entry only adds a dialog pointing to the settings.
        if (223 == requestCode) {
            for (int i : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != i) {
                    DialogUtil.showPermissionSettingDialog(getOutActivity(), permissions, grantResults);
                    break;
                }
            }

            appInterface.getLogicEngine().startPreScan();
        } else {
            QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose,
                    "UI_LOG: onRequestPermissionsResult error, requestcode:" + requestCode
                            + " grantresult:" + grantResults);
        }
    }

    @Override
    public void IOnWindowFocusChanged(boolean hasFocus) {
        super.IOnWindowFocusChanged(hasFocus);

        // Pending work runs only when the window gains focus.
        if (hasFocus) {
            if (this.addUin != null) {
                String uin = this.addUin;
                String nick = this.addNick;

                // Cleared before the dialog is shown so the next focus gain does not show it
                // again; uin and nick keep the values for the listener.
                this.addUin = null;

                DialogUtil
                        .showCustomDialog(this,
                                230,
                                this.getString(R.string.qlink_add_friend),
                                "是否添加[" + nick + "]为好友？",
                                R.string.action_add_cancel,
                                R.string.action_add_friend,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The application context is used so the add-friend intent
                                        // does not hold on to this activity.
                                        Application app = appInterface.getApp();
                                        Context context = app.getApplicationContext();

                                        Intent intent = AddFriendLogicActivity.startAddFriend(context,
                                                1,
                                                uin, null, 3020,
                                                0, nick, null, null, "返回", null);
                                        // Marks the add-friend screen as opened from this page.
                                        intent.putExtra("_FROM_QLINK_", true);

                                        startActivity(intent);

                                        dialog.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
            }
            // The white background is applied only on the first focus gain; the root layout is
            // hidden again on every focus gain.
            if (!bgColorApplied) {
                bgColorApplied = true;
                QlinkWaveBgRelativeLayout root = ((QlinkWaveBgRelativeLayout) this
                        .findViewById(R.id.root));
                root.setBackgroundColor(this.getResources().getColor(R.color.setting_bg_white));
                root.invalidate();
            }

            ((QlinkWaveBgRelativeLayout) this.findViewById(R.id.root)).setVisibility(View.GONE);
        }
    }
}
