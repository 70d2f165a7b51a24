/*
 * Drives the device's Wi-Fi for one listener: it scans for access points on a repeating timer and
 * reports the results, and it joins a given network, switching Wi-Fi on first if needed, then
 * reports the connection with its gateway, or an error code. Broadcasts and timer ticks hand their
 * work to the engine thread through runOnEngineThread, which records each Runnable in pendingTasks
 * so stop can withdraw queued work. A connection attempt moves connState from idle through
 * enabling or connecting to connected, guarded by a connect-timeout timer and a five-second enable
 * timer; stop cancels these and clears the target. Static helpers query or toggle Wi-Fi through
 * the application context without needing an instance.
 */
package com.tencent.qlink.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qmethod.pandoraex.monitor.LocationMonitor;
import com.tencent.qmethod.pandoraex.monitor.NetworkMonitor;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.QLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkWifiSupplicant {
    private Context context = null; // Qlink的上下文
    private String ssid = null;
    private String password = null;
    private int connectTimeoutSec = 0; // 连接超时时间
    private BroadcastReceiver networkChangedReceiver = null; // 广播接收者
    /**
     * Guards registering and unregistering scanReceiver so the scan receiver is never registered
     * twice.
     */
    private Object lock = new Object();
    private Timer connectTimeoutTimer = null;
    private Timer wifiEnableTimeoutTimer = null;
    private Timer reTryGetIPTimer = null;
    /**
     * Read by onWifiEnabled to skip a second attempt when already connecting or connected; written
     * without synchronization from receiver, engine and timer threads.
     */
    private int connState = STATUS_IDLE;
    // 外部监听
    private WifiStateListener listener = null;  // 监听类
    /**
     * True means scanning is off; the scan receiver, startScanTimer and dispatchScanResults all
     * check it and do nothing while it is set.
     */
    private boolean mbStopScan = true;
    /**
     * When true the hidden active scan worked, so timer ticks only trigger scans and results reach
     * the listener through the scan-results broadcast instead.
     */
    private boolean activeScan = false; // 是否有主动扫描
    private BroadcastReceiver scanReceiver;

    private static final int STATUS_IDLE=0;
    private static final int STATUS_ENABLING=1;
    private static final int STATUS_CONNECTING=2;
    private static final int STATUS_CONNECTED=3;

    private Timer scanTimer;  // 定时器

    /**
     * Runnables posted to the engine thread that have not started yet; each removes itself on
     * entry, and cancelPendingTasks withdraws the rest from the engine.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * Callbacks arrive on the engine thread, a timer thread or the broadcast thread; onError
     * receives 4 when the connect timeout fires and 10 when adding or enabling the network fails.
     */
    interface WifiStateListener {

        public void onConnected(int gateway);

        public void onConnecting(String ssid);

        public void onError(int errorCode);

        public void onScanResults(List<ScanResult> localList);
    }
    
    /**
     * The listener is stored as given; it is null-checked for the connect callbacks but not before
     * onScanResults.
     */
    public QlinkWifiSupplicant(Context context, WifiStateListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    // 启动WiFi AP扫描
    public void startWifiApScan() {
        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "startWifiApScan");
        // A second start while scanning would register nothing new and start another timer, so it
        // returns at once.
        if (mbStopScan == false) {
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "startWifiApScan but had start");
            return;
        }
        // The flag is cleared before the receiver is registered so a broadcast that arrives right
        // away passes the receiver's mbStopScan check.
        mbStopScan = false;
        registerScanWifiApReceiver();

        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (wifiMgr.isWifiEnabled() == false) {
                wifiMgr.setWifiEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // scanOnce returns 2 when the hidden active scan ran, giving a 500 ms interval; any other
        // result keeps 1000 ms and passive mode.
        long queryTimeInterval = 1000;
        int scanRets = scanOnce();
        if (scanRets == 2) {
            activeScan = true;
            queryTimeInterval = 500;
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "startWifiApScan use ActiveScan");
        } else {
            activeScan = false;
        }
        startScanTimer(queryTimeInterval);

        // Dispatches the results the platform already holds at once, so the listener need not wait
        // for the first timer tick.
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                removePendingTask(this);
                dispatchScanResults();
            }
        });
    }
    
    /**
     * Unlike connectAndEnableWifi, this requires Wi-Fi to be on already and returns false without
     * storing the target when it is off.
     */
    public boolean connect(String qlinkWifiSSid, String password, int timeOutInSec) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled() == false) {
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "wifi is not enable. first enable wifi" + ssid);
            return false;
        }

        ssid = qlinkWifiSSid;
        this.password = password;
        connectTimeoutSec = timeOutInSec;

        // If already on the requested SSID, checkWifiConnected reports onConnected and resets
        // state, and nothing is added.
        if (checkWifiConnected()) {
            return true;
        }

        boolean ret = addAndEnableNetwork(qlinkWifiSSid, password);
        if (ret) {
            if(listener != null){
                listener.onConnecting(ssid);
            }
            setConnState(STATUS_CONNECTING);

            registerNetworkChangedReceiver();
            // startConnectTimeoutTimer does nothing while a timer exists, so the old one is
            // cancelled first to restart the countdown at connectTimeoutSec.
            stopConnectTimeoutTimer();
            startConnectTimeoutTimer(connectTimeoutSec);
        }
        return ret;
    }

    /**
     * Returns true on every path; failures reached through tryConnect are reported only through
     * onError.
     */
    public boolean connectAndEnableWifi(String ssid, String password, int connectTimeoutSec) {
        this.ssid = ssid;
        this.password = password;
        this.connectTimeoutSec = connectTimeoutSec;

        if(listener != null){
            listener.onConnecting(ssid);
        }

        // Note that onConnecting has already fired even when this returns early.
        if (checkWifiConnected()) {
            return true;
        }

        stopConnectTimeoutTimer();
        registerNetworkChangedReceiver();

        boolean connectRet = true;

        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi on it connects now; otherwise it asks for Wi-Fi and waits for either the
        // enabled broadcast or the five-second enable timer, and whichever comes first reaches
        // tryConnect.
        if (wifiMgr.isWifiEnabled()) {
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "wifi is enable. start connect ssid:" + this.ssid);
            setConnState(STATUS_CONNECTING);
            tryConnect();
        } else {
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "wifi is not enable. first enable wifi" + this.ssid);
            try {
                wifiMgr.setWifiEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // ENABLING lets onWifiEnabled go on to tryConnect, since it returns only for
            // CONNECTING or CONNECTED.
            setConnState(STATUS_ENABLING);
            startWifiEnableTimeoutTimer();
        }
        return connectRet;
    }
    
    /**
     * Ends a connection attempt only; the scan receiver and scan timer are left alone and need
     * stopWifiApScan.
     */
    public void stop() {
        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "WifiSupplicant stop ssid:"+ssid);

        unregisterNetworkChangedReceiver(context);
        stopWifiEnableTimeoutTimer();
        stopConnectTimeoutTimer();
        stopReTryGetIPTimer();

        setConnState(STATUS_IDLE);
        ssid = null;
        password = null;
        connectTimeoutSec = 0;
        activeScan = false;
        // Removes engine-thread work still queued so no late broadcast handler acts after the
        // target has been cleared.
        cancelPendingTasks();
    }

    public void stopWifiApScan() {
        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "stopWifiApScan");

        // 标志位赋值
        mbStopScan = true;
        stopScanTimer();
        unRegisterScanWifiApReceiver();
    }

    public static void setWifiEnabled(boolean enabled) {
        WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        // Any exception is printed and swallowed, so the caller gets no signal that the request
        // failed.
        try {
            wifiMgr.setWifiEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true when ssid is null or empty; otherwise false when the configured list is
     * unavailable or nothing matches, else the enableNetwork result for the last matching entry.
     */
    public static boolean enableWifi(String ssid) {
        WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiMgr.setWifiEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean ret = true;

        if (ssid != null && ssid.length() != 0) {
            List<WifiConfiguration> list = NetworkMonitor.getConfigureNetworks(wifiMgr);
            if (list == null) {
                ret = false;
                QlinkAppUtil.Log.error("QlinkWifiSupplicant",
                        QlinkAppUtil.Log.levelVerbose,
                        "getConfiguredNetworks failed. enableWifi SSID[" + ssid + "] failed:");
            } else {
                ret = false;
                // Every matching entry is enabled in turn with the others disabled, so when
                // duplicates exist the last one in the list is the one left enabled.
                for (WifiConfiguration wifiConfiguration : list) {
                    if (QlinkNetworkUtil.ssidEquals(ssid, wifiConfiguration.SSID)) {
                        QlinkAppUtil.Log.info("QlinkWifiSupplicant",
                                QlinkAppUtil.Log.levelVerbose,
                                "enableWifi networkId[" + wifiConfiguration.networkId + "]");
                        ret = wifiMgr.enableNetwork(wifiConfiguration.networkId, true);
                    }
                }
            }
        }
        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "enableWifi SSID[" + ssid + "] result:" + ret);
        return ret;
    }

    public static DhcpInfo getDhcpInfo() {
        WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        return NetworkMonitor.getDhcpInfo(wifiMgr);
    }
    
    public static String getCurrentSsid() {
        String ssid = null;
        WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        // Yields null when there is no connection info; callers compare the result through
        // ssidEquals rather than plain equality.
        WifiInfo wifiInfo = LocationMonitor.getConnectionInfo(wifiMgr);
        if (wifiInfo != null)
        	ssid = NetworkMonitor.getSSID(wifiInfo);
        return ssid;
    }
    
    public static boolean isWifiConnected() {
        WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        Object wifiInfo = LocationMonitor.getConnectionInfo(wifiMgr);
        if (wifiInfo != null)
        {
            int networkId = ((WifiInfo) wifiInfo).getNetworkId();
            // A network id of -1 means no configured network is associated; the SSID is not
            // checked here.
            if (-1 != networkId)
                return true;
        }
        return false;
    }
    
    public static boolean isWifiEnabled() {
        WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }

    /**
     * Runs on the engine thread, or on the broadcast thread when posting failed; the enable timer
     * is cancelled first so it cannot start a second attempt.
     */
    private void onWifiEnabled() {
        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "WifiSupplicant-onWifiEnable. ssid:" + ssid);
        stopWifiEnableTimeoutTimer();
        // Repeated enabled broadcasts would otherwise add and enable the network again.
        if (STATUS_CONNECTED == connState || STATUS_CONNECTING == connState) {
            return;
        }
        tryConnect();
    }

    private void registerScanWifiApReceiver() {
        synchronized(lock) {
            if (this.scanReceiver == null) {
                QlinkAppUtil.Log.debug("QlinkWifiSupplicant",
                        QlinkAppUtil.Log.levelVerbose, "registerScanWifiApReceiver : mbStopScan[" + mbStopScan
                        + "]");
                // Registered with a null scheduler, so onReceive runs on the main thread and hands
                // the result fetch to the engine thread.
                this.scanReceiver = (new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context,
                           final Intent intent) {
                        if (intent.getAction().equals(
                                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                            QlinkAppUtil.Log.debug("QlinkWifiSupplicant",
                                    QlinkAppUtil.Log.levelVerbose, "onReceive scan result: mbStopScan[" + mbStopScan
                                    + "]");

                            // A broadcast already queued when scanning stopped is dropped here.
                            if (mbStopScan) {
                                return;
                            }
                            runOnEngineThread(new Runnable() {
                                @Override
                                public void run() {
                                    removePendingTask(this);
                                    dispatchScanResults();
                                }
                            });
                        }
                    }
                });
                // Only senders holding the named permission are delivered to this receiver.
                this.context.registerReceiver(this.scanReceiver,
                        new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), "com.qidian.permission", null);
            }
        }
    }
    
    /**
     * A second registration is refused, so connect and connectAndEnableWifi can both call this
     * safely while an attempt is in progress.
     */
    private void registerNetworkChangedReceiver() {
        if(networkChangedReceiver != null){
            QlinkAppUtil.Log.warn("QlinkWifiSupplicant",QlinkAppUtil.Log.levelVerbose,"networkChangedReceiver has registered");
            return;
        }
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        networkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,final Intent intent) {
                String action = intent.getAction();
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    switch (intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN)) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            QlinkAppUtil.Log.debug(
                                    "QlinkWifiSupplicant",
                                    QlinkAppUtil.Log.levelDetail,
                                    "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION disabling");
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            QlinkAppUtil.Log.debug(
                                    "QlinkWifiSupplicant",
                                    QlinkAppUtil.Log.levelDetail,
                                    "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION disabled");
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            QlinkAppUtil.Log.debug(
                                    "QlinkWifiSupplicant",
                                    QlinkAppUtil.Log.levelDetail,
                                    "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION enabling");
                            break;
                        // Only the enabled state does work; the other states are just logged.
                        case WifiManager.WIFI_STATE_ENABLED:
                            QlinkAppUtil.Log.debug(
                                    "QlinkWifiSupplicant",
                                    QlinkAppUtil.Log.levelDetail,
                                    "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION enabled");
                            // runOnEngineThread returns the engine's post result; when posting
                            // fails the handler runs directly on the broadcast thread so the
                            // attempt is not lost.
                            if (!runOnEngineThread(new Runnable() {
                                @Override
                                public void run() {
                                    removePendingTask(this);
                                    onWifiEnabled();
                                }
                            })) {
                                QlinkAppUtil.Log.error(
                                        "QlinkWifiSupplicant",
                                        QlinkAppUtil.Log.levelVerbose,
                                        "WIFI_STATE_CHANGED_ACTION enabled. runOnQlinkEngineThread failed");
                                onWifiEnabled();
                            }
                            break;
                    }
                }else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if(QLog.isColorLevel()){
                        QlinkAppUtil.Log.debug("QlinkWifiSupplicant",
                                QlinkAppUtil.Log.levelInfo,
                                "networkChangedReceiver: state["+networkInfo.getState()+"]");
                    }
                    // A CONNECTED state alone is not trusted; checkWifiConnected also compares the
                    // current SSID with the target before reporting success.
                    if(NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                        QlinkAppUtil.Log.debug(
                                "QlinkWifiSupplicant",
                                QlinkAppUtil.Log.levelVerbose,
                                "networkChangedReceiver: connected");
                        if (!runOnEngineThread(new Runnable() {
                            @Override
                            public void run() {
                                removePendingTask(this);
                                checkWifiConnected();
                            }
                        })) {
                            QlinkAppUtil.Log.error(
                                    "QlinkWifiSupplicant",
                                    QlinkAppUtil.Log.levelVerbose,
                                    "networkChangedReceiver: connected. runOnQlinkEngineThread failed");
                            checkWifiConnected();
                        }
                    }
                }

            }
        };
        context.registerReceiver(networkChangedReceiver, filter, "com.qidian.permission", null);
    }

    /**
     * Removes only the first configured entry whose SSID matches; does nothing for a null or empty
     * ssid, an unavailable list, or no match.
     */
    public void removeConfiguredNetwork(String ssid) {
        if ((ssid != null) && (ssid.length() != 0)) {
            WifiManager wifiMgr = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            List list = NetworkMonitor.getConfigureNetworks(wifiMgr);
            if (list == null)
                return;
            Iterator iterator = list.iterator();
            WifiConfiguration wifiConfiguration;
            // 只移除第一个匹配的网络配置
            do {
                if (!iterator.hasNext())
                    return;
                wifiConfiguration = (WifiConfiguration) iterator.next();
            } while (!QlinkNetworkUtil.ssidEquals(ssid, wifiConfiguration.SSID));
            wifiMgr.removeNetwork(wifiConfiguration.networkId);
        }
    }
    
    /**
     * The task is recorded before it is posted, so one that runs immediately still finds itself in
     * pendingTasks when it removes itself; returns false for a null task.
     */
    private boolean runOnEngineThread(Runnable r) {
        if (r != null){
            synchronized (this) {
                pendingTasks.add(r);
            }
            return QlinkLogicEngine.postTask(r);
        }
        return false;
    }

    /**
     * Does nothing while a timer exists. The delay is seconds times 1000, so 30 gives 30000 ms; a
     * negative value makes Timer.schedule throw IllegalArgumentException.
     */
    private synchronized void startConnectTimeoutTimer(final int connectTimeoutSec) {
        if (connectTimeoutTimer == null) {
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    " startConnectTimeoutTimer");
            connectTimeoutTimer = new Timer();
            connectTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    QlinkAppUtil.Log.warn("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                            "connectTimeoutTimer runing...");
                    // stop cancels this very timer and resets state before the listener hears
                    // error 4 on the timer thread.
                    stop();
                    if(listener != null) {
                        listener.onError(4);
                    }
                }
            }, connectTimeoutSec * 1000);
        }
    }

    private synchronized void startScanTimer(long queryTimeInterval) {

        if (scanTimer != null) {
            QlinkAppUtil.Log.error("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "startScanTimer, but mScanTimer is not null");
        }

        // Checked after the log so a start racing with stopWifiApScan creates no timer.
        if (mbStopScan) {
            return;
        }

        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                " startScanTimer. interval:"+queryTimeInterval);
        scanTimer = new Timer();
        // Fixed-delay repeats whose first run comes after one interval; the immediate first
        // dispatch is posted by startWifiApScan instead.
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanOnce();
                // In passive mode no broadcast is relied on, so each tick also fetches and
                // dispatches results itself.
                if (!activeScan) {
                    runOnEngineThread(new Runnable() {
                        @Override
                        public void run() {
                            removePendingTask(this);
                            dispatchScanResults();
                        }
                    });
                }
            }
        }, queryTimeInterval, queryTimeInterval);
    }

    /**
     * Uses the stored ssid, password and timeout, so those must be set before calling; on failure
     * the attempt is torn down by stop and error 10 is reported.
     */
    private boolean tryConnect() {
        boolean retVal = addAndEnableNetwork(ssid, password);
        if (retVal) {
            startConnectTimeoutTimer(connectTimeoutSec);
        } else {
            stop();
            if(listener != null){
                listener.onError(10);
            }
        }
        return retVal;
    }

    /**
     * Only logs the transition and stores the value; no listener is notified.
     */
    private void setConnState(int state) {
        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "setConnSate mConnState:" + connState + "->" + state);
        connState = state;
    }

    /**
     * Succeeds only when the connected SSID matches this.ssid; a device on another network returns
     * false and nothing is reported.
     */
    private boolean checkWifiConnected() {
        boolean ret = false;
        if (isWifiConnected()) {
            String ssid = getCurrentSsid();
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "checkWifiConnected. wifi is connected ssid:" + ssid);
            if (QlinkNetworkUtil.ssidEquals(this.ssid, ssid)) {
                ret = true;
                // stop resets connState to IDLE, so it must come before setting CONNECTED; it also
                // clears this.ssid, which was already compared.
                stop();
                setConnState(STATUS_CONNECTED);
                // The gateway is the packed int from DhcpInfo, and 0 when no DHCP info is
                // available.
                int gateway = 0;
                if (getDhcpInfo() != null) {
                    gateway = getDhcpInfo().gateway;
                }
                if(listener != null){
                    listener.onConnected(gateway);
                }
            }
        }
        return ret;
    }

    private void unRegisterScanWifiApReceiver() {
        synchronized(lock) {
            if (this.scanReceiver != null)
            {
                QlinkAppUtil.Log.debug("QlinkWifiSupplicant",
                        QlinkAppUtil.Log.levelVerbose, "unRegisterScanWifiApReceiver : mbStopScan[" + mbStopScan
                        + "]");
                this.context.unregisterReceiver(this.scanReceiver);
                // Cleared so registerScanWifiApReceiver creates a fresh receiver on the next
                // start.
                this.scanReceiver = null;
            }
        }

    }

    private boolean addAndEnableNetwork(String qlinkWifiSSid, String password) {
        boolean ret = false;
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // The platform expects the SSID in double quotes, so MyAP is stored as "MyAP" with the
        // quotes included.
        wifiConfiguration.SSID = "\"" + qlinkWifiSSid + "\"";
        // A password of 8 or more characters selects WPA-PSK with a quoted key; a null or shorter
        // one, say 7 characters, configures an open network.
        if (password != null && password.length() >= 8) {
            wifiConfiguration.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.preSharedKey = "\"" + password + "\"";
        } else {
            wifiConfiguration.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.NONE);
        }
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // 已配置过同名网络则复用其networkId，否则新增
        int wcgID = -1;
        List<WifiConfiguration> list = NetworkMonitor.getConfigureNetworks(wifiMgr);
        if (list != null) {
            // The loop does not break, so when duplicates exist the last matching entry's
            // networkId is reused.
            for (WifiConfiguration foundConfig : list) {
                if (QlinkNetworkUtil.ssidEquals(wifiConfiguration.SSID,
                        foundConfig.SSID)) {
                    wcgID = foundConfig.networkId;
                }
            }
        }

        if (-1 == wcgID) {
            wcgID = wifiMgr.addNetwork(wifiConfiguration);
        }

        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "enableNetwork. netId[" + wcgID + "]. ssid:"+qlinkWifiSSid);
        // Passing true asks the platform to disable other networks so this one is joined; the
        // saveConfiguration result is only logged.
        if (wifiMgr.enableNetwork(wcgID, true)) {
            ret = true;
            boolean saveConfig = wifiMgr.saveConfiguration();
            QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "enableNetwork. connecting it.... ssid:"+qlinkWifiSSid+" saveConfigRet:"+saveConfig+" wcgID:"+wcgID);
        } else {
            QlinkAppUtil.Log.error("QlinkWifiSupplicant",
                    QlinkAppUtil.Log.levelVerbose,
                    "enableNetwork. connect failed. ssid:" + qlinkWifiSSid);
        }
        return ret;
    }
    
    public static void disableWifi() {
        QlinkAppUtil.Log.info("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                "disableWifi");
        WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiMgr.setWifiEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the engine thread; any Throwable from fetching results leaves the list null and
     * nothing is reported.
     */
    private void dispatchScanResults() {
        if (mbStopScan) {
            QlinkAppUtil.Log.warn("QlinkWifiSupplicant", QlinkAppUtil.Log.levelVerbose,
                    "getScanResults but had stoped");
            return ;
        }
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> foundList = null;
        try {
            foundList = NetworkMonitor.getScanResults(wifiMgr);
        } catch (Throwable e) {
        }

        if (null != foundList) {
            listener.onScanResults(foundList);
        }
    }

    private int scanOnce() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return doStartScan(wifiMgr);
    }


    /**
     * Returns -1 for a null manager, 2 when the hidden active scan was invoked without an
     * exception, and 1 when it fell back to the ordinary scan.
     */
    private static int doStartScan(WifiManager wifiMgr) {
        if (wifiMgr == null) {
            return -1;
        }
        // 优先反射调用隐藏的startScanActive方法，失败时退回普通扫描
        boolean hasSdkScan = false;
        int ret = 1;
        try {
            // getDeclaredMethod throws NoSuchMethodException when the method is absent, which the
            // catch absorbs, leaving hasSdkScan false.
            Method startScanActivemethod = android.net.wifi.WifiManager.class.getDeclaredMethod("startScanActive");
            if (startScanActivemethod != null) {
                startScanActivemethod.setAccessible(true);
                startScanActivemethod.invoke(wifiMgr);
                hasSdkScan = true;
                ret = 2;
            }
        } catch (Exception e) {
        }
        if (hasSdkScan == false) {
            NetworkMonitor.startScan(wifiMgr);
        }
        return ret;
    }
    // 启动WiFi AP扫描
    public static void startScan(Context mContext) {
        if (mContext == null) {
            return;
        }
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        doStartScan(wifiMgr);
    }
    
    /**
     * Gives the enabled broadcast 5000 ms to arrive; when it does, onWifiEnabled cancels this
     * timer, otherwise the timer calls tryConnect itself on the timer thread.
     */
    private synchronized void startWifiEnableTimeoutTimer() {
        if (null == wifiEnableTimeoutTimer) {
            QlinkAppUtil.Log.info("QlinkWifiSupplicant",
                    QlinkAppUtil.Log.levelVerbose,
                    " startWifiEnableTimeoutTimer");
            wifiEnableTimeoutTimer = new Timer();
            wifiEnableTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    QlinkAppUtil.Log.warn(
                            "QlinkWifiSupplicant",
                            QlinkAppUtil.Log.levelVerbose,
                            "WifiEnableTimeoutTimer runing...");
                    tryConnect();
                }
            }, 1000 * 5);
        }
    }
    
    /**
     * Each stop method cancels and nulls its timer, because the matching start method creates a
     * new timer only while the field is null.
     */
    private synchronized void stopConnectTimeoutTimer() {
        if (null != connectTimeoutTimer) {
            QlinkAppUtil.Log.info(
                    "QlinkWifiSupplicant",
                    QlinkAppUtil.Log.levelVerbose,
                    " stopConnectTimeoutTimer");
            connectTimeoutTimer.cancel();
            connectTimeoutTimer = null;
        }
    }

    private synchronized void stopScanTimer() {
        if (null != scanTimer) {
            QlinkAppUtil.Log.info(
                    "QlinkWifiSupplicant",
                    QlinkAppUtil.Log.levelVerbose,
                    "stopScanTimer");
            scanTimer.cancel();
            scanTimer = null;
        }
    }
    
    private void stopReTryGetIPTimer() {
        if (null != reTryGetIPTimer) {
            QlinkAppUtil.Log.info(
                    "QlinkWifiSupplicant",
                    QlinkAppUtil.Log.levelVerbose,
                    " stopConectedReTryGetIPTimer");
            reTryGetIPTimer.cancel();
            reTryGetIPTimer = null;
        }
    }
    
    private synchronized void stopWifiEnableTimeoutTimer() {
        if (null != wifiEnableTimeoutTimer) {
            QlinkAppUtil.Log.info(
                    "QlinkWifiSupplicant",
                    QlinkAppUtil.Log.levelVerbose,
                    " stopWifiEnableTimeoutTimer");
            wifiEnableTimeoutTimer.cancel();
            wifiEnableTimeoutTimer = null;
        }
    }

    /**
     * The context passed in must be the one the receiver was registered on; stop passes the stored
     * field.
     */
    private synchronized void unregisterNetworkChangedReceiver(Context context) {
        if(networkChangedReceiver != null){
            context.unregisterReceiver(networkChangedReceiver);
            networkChangedReceiver = null;
        }
    }
    /**
     * Copies the list under the monitor and calls removeTask outside it, so the engine is never
     * called while this object's monitor is held.
     */
    private void cancelPendingTasks() {
        ArrayList<Runnable> pending = new ArrayList<Runnable>();
        synchronized (this) {
            if (pendingTasks.size() > 0) {
                pending.addAll(pendingTasks);
            }
            pendingTasks.clear();
        }
        for (Runnable r : pending) {
            QlinkLogicEngine.removeTask(r);
        }
    }

    /**
     * Called first inside each posted Runnable, so pendingTasks holds only tasks that have not yet
     * started.
     */
    private void removePendingTask(Runnable r) {
        if (r != null) {
            synchronized(this) {
                pendingTasks.remove(r);
            }
        }
    }
    /**
     * Instance form of the DHCP lookup, returning 0 when no DHCP info is available.
     */
    public int getGateway() {
        DhcpInfo dhcpInfo = getDhcpInfo();
        if (dhcpInfo != null) {
            return dhcpInfo.gateway;
        }
        return 0;
    }
}
