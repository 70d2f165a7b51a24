/*
 * Hosts the app-level state of the process. On creation it publishes itself in the static
 * instance, registers two broadcast receivers, gives the proxy singleton the application context,
 * initialises the observer and starts the live manager. The live manager's release timer later
 * calls exitProcess to kill the process unless a keep lock is held. The live manager, logic engine
 * and observer are each built lazily, once, under a shared lock, and the lifecycle callbacks keep
 * a background flag that the observer is also told about.
 */
package com.tencent.qlink.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tencent.common.app.AppInterface;
import com.tencent.common.config.AppSetting;
import com.tencent.mobileqq.app.ThreadManager;
import com.tencent.mobileqq.persistence.EntityManagerFactory;
import com.tencent.mobileqq.utils.TimeFormatterUtils;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.BaseApplication;

import mqq.app.Constants;

public class QlinkAppInterface extends AppInterface {
    private String version = "";
    private boolean inBackground = false;
    /**
     * Set in onCreate and never cleared in this class, so it stays null until the first onCreate
     * and still points at this object after onDestroy.
     */
    public static QlinkAppInterface instance = null;
    /**
     * Guards the create-once checks in the three lazy getters, so concurrent first calls build a
     * single instance each.
     */
    private Object syncLock = new Object();

    private QlinkLogicEngine logicEngine = null;

    private QlinkLiveManager liveManager = null;
    private QlinkLoyalObs loyalObs = null;

    public QlinkAppInterface() {
        super();
    }

    public EntityManagerFactory getEntityManagerFactory(String uin) {
        return null;
    }

    public BaseApplication getApp() {
        return this.app;
    }

    @Override
    public void onCreate(Bundle bundle) {
        QlinkAppUtil.Log.info("QlinkAppInterface", QlinkAppUtil.Log.levelVerbose, "QlinkApp  onCreate Ver[" + version + "]");
        super.onCreate(bundle);
        instance = this;
        TimeFormatterUtils.init();
        registerAccountReceiver();
        registerProcessExitReceiver();

        QlinkProxyForQQ.getInstance().setContext(getApp().getApplicationContext());

        this.getLoyalObs().init();

        // start() arms the 60-second release timer, which also sends the proxy a stop
        // notification; the start notification follows it, and exitProcess is called after 60 s
        // unless some keep lock has been acquired by then.
        this.getLiveManager().start();
        QlinkProxyForQQ.getInstance().notifyQlinkStart();
    }

    @Override
    protected void onDestroy() {
        QlinkAppUtil.Log.info("QlinkAppInterface",QlinkAppUtil.Log.levelVerbose,"QlinkApp  onDestroy");
        // Avatar fetching is stopped and the receivers are unregistered before super.onDestroy()
        // tears down the base interface. exitProcess may have unregistered the account receiver.
        getLoyalObs().stopFetchAvatar();
        // Both unregister calls share one try, so an exception from the first skips the second;
        // Android throws IllegalArgumentException for a receiver that is not registered.
        try {
            getApp().unregisterReceiver(processExitReceiver);
            getApp().unregisterReceiver(accountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onRunningBackground() {
        super.onRunningBackground();
        // Read back through isInBackground; the observer is told of the change right after the
        // flag is set.
        this.inBackground = true;
        getLoyalObs().onRunningBackground();
    }

    @Override
    protected void onRunningForeground() {
        super.onRunningForeground();
        this.inBackground = false;
        getLoyalObs().onRunningForeground();
    }

    /**
     * Only logs the action it receives; registerAccountReceiver decides which actions reach it.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context appContext, Intent intent) {
            final String action = intent.getAction();
            QlinkAppUtil.Log.info("QlinkAppInterface", QlinkAppUtil.Log.levelVerbose, "mAccountReceiver receive action=" + action);
        }
    };

    /**
     * 注册账号相关的广播接收器
     */
    private void registerAccountReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("mqq.qidian.intent.action.ACCOUNT_KICKED");
        // The exit action carries this app's package name, so only the exit broadcast for this
        // package matches.
        filter.addAction("mqq.intent.action.EXIT_" + getApp().getPackageName());
        filter.addAction("mqq.intent.action.ACCOUNT_CHANGED");
        filter.addAction("mqq.intent.action.ACCOUNT_EXPIRED");
        filter.addAction("mqq.intent.action.LOGOUT");
        filter.addAction("mqq.intent.action.LOGIN");
        // Only senders holding the named permission can deliver these broadcasts, and the null
        // handler makes onReceive run on the main thread.
        getApp().registerReceiver(accountReceiver, filter, "com.qidian.permission", null);
    }

    private BroadcastReceiver processExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context appContext, Intent intent) {
            final String action = intent.getAction();
            QlinkAppUtil.Log.info("QlinkAppInterface", QlinkAppUtil.Log.levelVerbose, "mProcessExitReceiver receive action=" + action);
        }
    };

    private void registerProcessExitReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.process.exit");
        getApp().registerReceiver(processExitReceiver, filter, "com.qidian.permission", null);
    }


    /**
     * The live manager's release timer calls this. Only the account receiver is unregistered here,
     * and the kill of the whole process is posted to the sub-thread handler with a 900 ms delay,
     * so this method returns at once.
     */
    public void exitProcess() {
        try {
            getApp().unregisterReceiver(accountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ThreadManager.getSubThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 900);
    }

    /**
     * get current account uin
     */
    public String getCurrentAccountUin() {
        return this.getAccount();
    }

    /**
     * Looks up the nickName property key with the account appended. A null or empty value falls
     * back to the account itself, so account 12345 with no stored name gives 12345. A null account
     * returns null before any lookup.
     */
    public String getAccountNickName(String accout) {
        if (accout == null) return null;
        String name = this.getApplication().getProperty(Constants.PropertiesKey.nickName.toString() + accout);
        if (name == null || name.length() == 0) {
            name = accout;
        }

        return name;
    }

    /**
     * get app id
     */
    public int getAppid() {
        return AppSetting.APP_ID;
    }

    /**
     * Every call after the first returns the same manager; the first call builds it with this
     * interface, whose exitProcess it later calls.
     */
    public QlinkLiveManager getLiveManager() {
        synchronized (syncLock) {
            if (liveManager == null) {
                liveManager = new QlinkLiveManager(this);
            }
        }
        return liveManager;
    }

    public QlinkLogicEngine getLogicEngine() {
        synchronized (syncLock) {
            if (logicEngine == null) {
                logicEngine = new QlinkLogicEngine(this);
            }
        }
        return logicEngine;
    }

    public QlinkLoyalObs getLoyalObs() {
        synchronized (syncLock) {
            if (loyalObs == null) {
                loyalObs = new QlinkLoyalObs(this);
            }
        }
        return loyalObs;
    }

    public boolean isInBackground() {
        return inBackground;
    }
}
