/*
 * Base screen for preparing a connection to a peer, shown with a loading animation and the peer's
 * contact card. onCreate reads the peer uin, nick and pair key from the launching intent, starts
 * the loyal worker, flags the search page and asks for the peer's user info. A subclass then calls
 * registerObservers, which attaches its engine and loyal-worker callbacks, shows the peer contact
 * and finally calls onDataReady. One Handler carries an optional one-shot timeout that ends in
 * onTimeout, and onDestroy detaches the observers, clears the search-page flag and cancels that
 * timeout.
 */
package com.tencent.qlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.qlink.R;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.widget.QlinkCommonAnim;
import com.tencent.qlink.widget.QlinkContactView;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlAndQQInterface;

public abstract class QlinkBasePrepareActivity extends QlinkBaseActivity{
    private static String LOG_TAG = "QlinkBasePrepareActivity";

    protected QlinkCommonAnim loadingAnim;
    protected QlinkContactView contactView;

    protected boolean peerIsIphone = false;

    private void startLoadingAnim() {
        loadingAnim.startAnim();
    }

    private void stopLoadingAnim() {
        loadingAnim.stopAnim();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The animation runs only while the screen is in the foreground and is restarted in
        // onResume.
        stopLoadingAnim();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLoadingAnim();
    }

    protected TextView titleText;
    protected TextView subtitleText;
    protected String peerUin;
    protected String peerNick;

    protected int entrySource;
    protected int pairKey;

    protected Handler handler;
    protected Runnable timeoutTimer;


    private QQCustomDialog errorDialog;
    protected boolean finishToDefault = false;

    /**
     * Removes the pending runnable and nulls the field so setTimeoutTimer can arm a new one; does
     * nothing when no timer is armed.
     */
    protected void cancelTimeoutTimer() {
        // cancel timeout process
        if (timeoutTimer != null) {
            QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: cancel setted TimeoutTimer");
            handler.removeCallbacks(timeoutTimer);
            timeoutTimer = null;
        }
    }

    /**
     * Only one timer can be armed, so a second call while one is pending is ignored and the first
     * delay wins: setTimeoutTimer(10000) followed by setTimeoutTimer(5000) still fires after 10000
     * ms. The handler is created in onCreate, so this must not be called earlier.
     */
    protected void setTimeoutTimer(long delay){
        // add timeout check
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: set TimeoutTimer");
        if (timeoutTimer != null) {
            QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: TimeoutTimer had be setted");
            return;
        }

        timeoutTimer = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: TimeoutTimer running...");
                onTimeout();
                // The field is cleared only after onTimeout returns, so a setTimeoutTimer call
                // made from inside onTimeout sees a timer still set and is ignored.
                timeoutTimer = null;
            }
        };
        handler.postDelayed( timeoutTimer,delay);
    }

    protected abstract void onTimeout();

    protected abstract void onDataReady();

    protected abstract int getScene();

    /**
     * At most one error dialog exists at a time; while errorDialog is non-null further calls do
     * nothing. Of the two listeners, the first stops the loyal worker and leaves the screen, and
     * the second only dismisses the dialog.
     */
    protected void showErrorDialog(String errorMsg) {
        // already exists
        if (errorDialog != null) {
            return;
        }

        errorDialog = DialogUtil.createCustomDialog(this, 230, getString(R.string.qlink_connect_failed),
                errorMsg, R.string.qlink_button_retry, R.string.qlink_common_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The action is reported only when the subclass's getScene returns 2.
                if (2 == getScene()) {
                    QlinkProxyForQQ.getInstance().reportAction("0X8005664", 1);
                }
                dismissErrorDialog();
                appInterface.getLoyalObs().stopWork();
                if (finishToDefault) {
                    // finishToDefault lets a subclass choose between opening the default screen
                    // and simply closing this one.
                    jumpToDefaultActivity();
                } else {
                    finish();
                }

            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissErrorDialog();
            }
        });
        // Clearing the field on any dismissal, not only through the buttons, lets a later
        // showErrorDialog call create a new dialog.
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorDialog = null;
            }
        });
        errorDialog.show();
    }

    protected void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    protected void jumpToDefaultActivity() {
        startActivity(new Intent(this, QlinkDefaultActivity.class) );
        finish();
        // Called after finish so the down/up animation applies to this closing transition.
        overridePendingTransition(R.anim.qlink_down2up, R.anim.qlink_up2down);
    }

    /**
     * A nick that is null or equal to the uin's decimal text (nick "12345" for uin 12345) counts
     * as unknown and triggers a profile request; a real nick is cached in the loyal worker
     * instead. A missing cached portrait shows the default image and starts an async avatar fetch.
     * Both requests are sent only after the card is shown and faded in.
     */
    protected void showPeerContact(Long uin, String nick) {
        boolean needCheckProfile = false;
        boolean needCheckAvatar = false;

        String uinStr = String.valueOf(uin);
        if (nick == null || nick.equalsIgnoreCase(uinStr)) {
            needCheckProfile = true;
        } else {
            appInterface.getLoyalObs().setNick(uinStr, nick);
        }

        contactView.setBoundCircle(R.color.qlink_token_notice_portrait_bound_color, 5);
        String portraitPath = appInterface.getLoyalObs().getContactHead(uinStr);
        if (portraitPath == null) {
            contactView.setDefaultPortrait();
            needCheckAvatar = true;
        } else {
            contactView.setPortrait(portraitPath);
        }

        contactView.setNick(nick);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.qlink_fade_in);
        contactView.startAnimation(animation);
        contactView.setVisibility(View.VISIBLE);

        if (needCheckProfile) {
            QlinkProxyForQQ.getInstance().getUserInfo(uinStr);
        }
        if (needCheckAvatar) {
            appInterface.getLoyalObs().fetchAvatarAsync(uinStr);
        }
    }

    private QlinkLogicEngineListenser logicEngineListener;
    private QlinkLoyalObs.Cb loyalObserver;

    /**
     * Either argument may be null, and only non-null ones are registered and later removed in
     * onDestroy.
     */
    protected void registerObservers(QlinkLogicEngineListenser listenser, QlinkLoyalObs.Cb cb) {
        if (listenser != null) {
            logicEngineListener = listenser;
            appInterface.getLogicEngine().addObserver(logicEngineListener);
        }

        if (cb != null) {
            loyalObserver = cb;
            appInterface.getLoyalObs().addObserver(loyalObserver);
        }

        startLoadingAnim();
        // peerUin must be a decimal number string, since Long.valueOf throws NumberFormatException
        // for null or non-numeric text.
        showPeerContact(Long.valueOf(peerUin), peerNick);
        onDataReady();
    }

    /**
     * Events for any uin other than the current peer, or with no path, are ignored.
     */
    protected void onPortraitChanged(String uin, String portraitPath) {
        if (uin == null || portraitPath == null || !uin.equalsIgnoreCase(peerUin)) {
            return;
        }
        contactView.setPortrait(portraitPath);
    }

    protected void onUserInfoChanged(QlAndQQInterface.UserInfo info) {
        if (info == null) {
            return;
        }

        // Compares the info's uin in decimal form with peerUin. A nick equal to that uin is not
        // shown, so the card keeps its current nick rather than a bare number.
        if (String.valueOf(Long.valueOf(info.uin)).equalsIgnoreCase(peerUin)) {
            if (!peerUin.equalsIgnoreCase(info.nick)) {
                contactView.setNick(info.nick);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the override below, which adjusts the layout for the translucent status
        // bar.
        setContentViewNoTitle(R.layout.qlink_activity_prepare);

        leftView.setText(R.string.qlink_connecting);
        setupFileRecordButton();
        filerecordView.setVisibility(View.INVISIBLE);

        handler = new Handler();

        // get peer uin
        Intent intent = getIntent();
        peerUin = intent.getStringExtra("_PEER_UIN_");
        peerNick = intent.getStringExtra("_PEER_NICK_");
        // pairKey is 0 when the extra is absent.
        pairKey = intent.getIntExtra("_PAIR_KEY_", 0);

        // start loyal worker
        appInterface.getLoyalObs().init();

        contactView = (QlinkContactView)findViewById(R.id.prepare_peer_contact);
        titleText = (TextView) findViewById(R.id.qlink_connect_title);
        subtitleText = (TextView) findViewById(R.id.qlink_connect_subtitle);
        loadingAnim = (QlinkCommonAnim) findViewById(R.id.loading);
        // Paired with setInSearchPage(false) in onDestroy.
        appInterface.getLoyalObs().setInSearchPage(true);
        startLoadingAnim();
        // Requested here, before any observer is registered.
        QlinkProxyForQQ.getInstance().getUserInfo(peerUin);
    }

    @Override
    public void onDestroy() {
        // Only observers stored by registerObservers are removed; a screen that never called it
        // skips both.
        if (logicEngineListener != null) {
            appInterface.getLogicEngine().deleteObserver(logicEngineListener);
        }

        if (loyalObserver != null) {
            appInterface.getLoyalObs().deleteObserver(loyalObserver);
        }
        appInterface.getLoyalObs().setInSearchPage(false);
        cancelTimeoutTimer();
        super.onDestroy();
    }

    protected boolean backgroundApplied = false;



    @Override
    public void IOnWindowFocusChanged(boolean hasFocus) {
        super.IOnWindowFocusChanged(hasFocus);
        // The background colors are applied once, on the first gain of window focus.
        if (!backgroundApplied && hasFocus) {
            backgroundApplied = true;
            QlinkWaveBgRelativeLayout waveBg = (QlinkWaveBgRelativeLayout) this.findViewById(R.id.container);
            waveBg.setBackgroundColor(this.getResources().getColor(R.color.qlink_color_background));
            waveBg.invalidate();
            RelativeLayout loadingLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout);
            loadingLayout.setBackgroundColor(this.getResources().getColor(R.color.qlink_color_background));
            loadingLayout.invalidate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackEvent and consumed; all other keys return false without reaching
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackEvent();
            return true;

        }
        return false;
    }


    @Override
    public void setContentViewNoTitle(int layoutResID) {
        // Only when a translucent status bar is wanted and the device supports immersive mode is
        // the layout inflated and adjusted by hand; otherwise the base implementation is used.
        if (mNeedStatusTrans && (ImmersiveUtils.isSupporImmersive() == 1)) {

            /**获取当前屏幕像素密度*/
            this.mDensity = getResources().getDisplayMetrics().density;
            // Window features have to be requested before the content view is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(layoutResID, null, false);

            // extend the status bar image under the translucent status bar
            int statusHeight = ImmersiveUtils.getStatusBarHeight(this);
            ImageView qlinkStatusBar = (ImageView) view.findViewById(R.id.qlink_status_bar);
            RelativeLayout.LayoutParams statusLp = (RelativeLayout.LayoutParams) qlinkStatusBar.getLayoutParams();
            statusLp.topMargin -= statusHeight;
            statusLp.height += statusHeight;
            qlinkStatusBar.setLayoutParams(statusLp);
            qlinkStatusBar.invalidate();

            RelativeLayout qlinkLoadingAnimContainer = (RelativeLayout) view.findViewById(2131304412);
            RelativeLayout.LayoutParams animLp = (RelativeLayout.LayoutParams) qlinkLoadingAnimContainer.getLayoutParams();
            // Moves the loading container down by the same height so it is not covered by the
            // status bar.
            animLp.topMargin += statusHeight;
            qlinkLoadingAnimContainer.setLayoutParams(animLp);
            qlinkLoadingAnimContainer.invalidate();

            this.setContentView(view, false);
            // init is called here because this branch sets the content itself and does not go
            // through super.setContentViewNoTitle.
            this.init(getIntent());
        } else {
            super.setContentViewNoTitle(layoutResID);
        }
    }

}
