/*
 * Base activity for qlink screens: on create it takes the app runtime as a QlinkAppInterface,
 * acquires a keep lock named after the concrete class, and registers a shake listener when the
 * screenshot setting is on. It releases all of these again in onDestroy. A static currentActivity,
 * set on resume and on shake registration, decides which instance unregisters the shared shake
 * listener when destroyed. On resume it writes the current class name to the "screen_shot"
 * preferences. Activity launches are wrapped so failures are printed instead of thrown, and
 * startActivityForResult also passes a back label to the next screen.
 */
package com.tencent.qlink.activity.base;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tencent.mobileqq.app.ScreenShot;
import com.tencent.mobileqq.app.ShakeListener;
import com.tencent.mobileqq.msf.sdk.SettingCloneUtil;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.widget.QlinkCustomWithCheckBoxDialog;
import com.tencent.qmethod.pandoraex.monitor.SensorMonitor;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.theme.SkinnableActivityProcesser;
import com.tencent.widget.immersive.ImmersiveUtils;
import com.tencent.widget.immersive.SystemBarCompact;

import cooperation.plugin.PluginIphoneTitleBarActivity;

public abstract class QlinkBaseActivity extends PluginIphoneTitleBarActivity implements SkinnableActivityProcesser.Callback {

    /**
     * Shared by every subclass; onDestroy compares it with this to decide whether this instance
     * drops it and unregisters the shake listener.
     */
    static QlinkBaseActivity currentActivity;

    /**
     * A single listener object for all qlink screens, so the unregister in onDestroy removes the
     * same instance that registerShakeListener added, whichever screen added it.
     */
    private static final ShakeListener shakeListener = new ShakeHandler();

    /**
     * Taken from the runtime class, so logs name the concrete subclass rather than this base.
     */
    private final String tag = this.getClass().getSimpleName();

    private SkinnableActivityProcesser skinProcesser;

    /** 当前运行的进程APP实例 */
    protected QlinkAppInterface appInterface;

    /**
     * Created and acquired in onCreate, released in onDestroy; one lock per activity instance.
     */
    private QlinkLiveManager.KeepLock keepLock = null;

    private boolean inQQPage = false;

    public QlinkBaseActivity() {
        // The receiver is created but never registered.
        new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * True for an implicit intent (no component) or one aimed at another package. An intent whose
     * component is in the host app's package gives false.
     */
    public static boolean isOtherAppIntent(Intent intent) {
        return intent.getComponent() == null || !intent.getComponent().getPackageName().equals(BaseApplication.getContext().getPackageName());
    }

    /**
     * cleanScreenShot deactivates and nulls it on both pause and stop, so the second call finds
     * null and does nothing.
     */
    ScreenShot screenShot;

    /**
     * True between onPause and the next onResume.
     */
    boolean paused;

    private void initScreenShot() {
        // The setting defaults to false, so the shake listener is registered only when it is
        // explicitly stored as true.
        if (SettingCloneUtil.readValue(BaseApplication.getContext(), null, getString(2131759985), "qqsetting_screenshot_key", false)) {
            registerShakeListener();
        }
    }

    private void cleanScreenShot() {
        if (screenShot != null) {
            screenShot.disactivate();
            screenShot = null;
        }
    }

    /**
     * dismissDialog closes it and clears the field; onDestroy calls that so a shown dialog does
     * not outlive its window.
     */
    protected QlinkCustomWithCheckBoxDialog dialog;

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void sendDestroyBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.tencent.qlink.destory.fmactivity");
        // Only receivers holding the named permission get it; appInterface must already be set by
        // onCreate.
        appInterface.getApp().sendBroadcast(intent, "com.qidian.permission");
    }

    public boolean isInQQPage() {
        return inQQPage;
    }

    /**
     * Calls super first, then the activity-level hook, so a subclass override of
     * onRestoreInstanceState still runs.
     */
    @Override
    public void IOnRestoreInstanceState(Bundle savedInstanceState) {
        super.IOnRestoreInstanceState(savedInstanceState);
        onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void IOnSaveInstanceState(Bundle outState) {
        super.IOnSaveInstanceState(outState);
        onSaveInstanceState(outState);
    }

    public boolean IIsWrapContent() {
        return false;
    }

    protected void setInQQPage(boolean inQQPage) {
        QlinkAppUtil.Log.info(tag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setInQQPage:" + this.inQQPage + " -> " + inQQPage);
        this.inQQPage = inQQPage;
    }

    protected ImageView filerecordView;
    private ImageView tipView;

    /**
     * The layout with both view ids must already be set. tipView is found after the listener is
     * attached, but before any click can reach the handler that uses it.
     */
    public void setupFileRecordButton() {
        filerecordView = (ImageView) findViewById(2131303329);
        filerecordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QlinkAppUtil.Log.info(tag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: click filerecord:");
                setInQQPage(true);
                tipView.setVisibility(View.GONE);
                QlinkProxyForQQ.getInstance().reportAction("0X8004750", 1);
                QlinkUIUtil.finishFileManager(appInterface, getActivity(), true);
            }
        });
        tipView = (ImageView) findViewById(2131303330);
    }

    /**
     * Needs setupFileRecordButton to have run first, since that assigns tipView.
     */
    public void hideTipView(boolean hasNew) {
        tipView.setVisibility(View.GONE);
    }

    public void registerShakeListener() {
        // Sensor lookup and registration run on a separate thread, while currentActivity is set at
        // once, before registration is done.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = SensorMonitor.getDefaultSensor(sm, Sensor.TYPE_ACCELEROMETER);
                SensorMonitor.registerListener(sm, shakeListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }).start();
        currentActivity = this;
    }

    public void finish() {
        // Set before super.finish so subclasses can check it; onBackPressed and onBackEvent both
        // finish through here.
        finishing = true;
        super.finish();
    }

    protected boolean onBackEvent() {
        finish();
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skinProcesser = new SkinnableActivityProcesser(this, this);
        if (getAppRuntime() instanceof QlinkAppInterface) {
            appInterface = (QlinkAppInterface) getAppRuntime();
        }
        // The lock is made through appInterface, so the runtime must be a QlinkAppInterface by
        // this point.
        keepLock = appInterface.getLiveManager().createLock(this.getClass().getSimpleName());
        keepLock.acquire();
        initScreenShot();
    }

    @Override
    public void onDestroy() {
        if (skinProcesser != null) {
            skinProcesser.destory();
        }
        dismissDialog();
        // Pairs with the acquire in onCreate.
        keepLock.release();
        // The last qlink screen to go drops the static reference and the shake listener, which
        // onCreate registered for the screenshot setting.
        if (currentActivity == this) {
            currentActivity = null;
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cleanScreenShot();
        paused = true;
    }

    protected boolean finishing;

    public SystemBarCompact systemBarCompact;

    @Override
    @TargetApi(9)
    protected void onResume() {
        super.onResume();
        // Only when the screen asks for a translucent status bar and immersive mode reports 1:
        // sets the translucent flag and tints the bar with a color resource.
        if (this.mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarColor = getResources().getColor(2131101106);
            systemBarCompact = new SystemBarCompact(this, true, statusBarColor);
            systemBarCompact.init();
        }
        // 更新当前页面标记
        currentActivity = this;
        paused = false;
        // MODE_MULTI_PROCESS above API 10 so the stored class name is reread across processes;
        // MODE_PRIVATE on older releases.
        SharedPreferences sp = getSharedPreferences("screen_shot", Build.VERSION.SDK_INT > 10 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("currentactivity", this.getClass().getName());
        // apply() exists from API 9, so older releases fall back to the blocking commit().
        if (Build.VERSION.SDK_INT > 8) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cleanScreenShot();
    }

    @Override
    public void setContentViewNoTitle(int layoutResID) {
        // Same immersive condition as onResume: inflates the layout itself with fitsSystemWindows
        // so content sits below the translucent bar. The no-title feature is requested before the
        // content is set, and init runs with the launching intent.
        if (this.mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
            mDensity = getResources().getDisplayMetrics().density;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(layoutResID, null, false);
            view.setFitsSystemWindows(true);
            this.setContentView(view, false);
            init(getIntent());
        } else {
            super.setContentViewNoTitle(layoutResID);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Launch failures such as a missing target are printed and swallowed, so the caller sees
        // no error.
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text the next screen shows on its back button; subclasses can override it.
     */
    protected String getBackLabelForNext() {
        return this.getString(2131755990);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // For screens inside this app, FLAG_ACTIVITY_NO_USER_ACTION keeps the launch from counting
        // as the user leaving, so onUserLeaveHint is not sent. Every intent, including ones to
        // other apps, gets the leftViewText extra.
        if (!QlinkBaseActivity.isOtherAppIntent(intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        }
        intent.putExtra("leftViewText", getBackLabelForNext()
        );

        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        try {
            super.startActivity(intent, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static nested, so the shared static listener keeps no reference to any activity.
     */
    static class ShakeHandler implements ShakeListener {

        @Override
        public void onShake(int strength) {
        }
    }

}
