/*
 * Runs the Wi-Fi side of a session: joining a named hotspot, searching for one and joining it once
 * seen, creating a hotspot, and scanning for peer hotspots. It holds one supplicant and one
 * hotspot object at a time; each entry point tears down the previous ones first. The supplicant
 * and hotspot call back into this class as their listener, and it passes results, failures and
 * discovered peers to the logic processor. focusSsid decides what scan results mean: when set,
 * they are checked for that one network; when null, they are read as peer names. A 30 s timer ends
 * an unsuccessful search with an error.
 */
package com.tencent.qlink.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;

import com.tencent.mobileqq.filemanager.util.PrivacyInfoUtil;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkNetworkMgr implements QlinkWifiSupplicant.WifiStateListener, QlinkWifiAP.WifiApStateListener {
    private QlinkWifiSupplicant wifiSupplicant;
    /**
     * Network last joined through connectHotspot; stop() removes its saved configuration.
     */
    private String ssid;
    /**
     * Network searched for by connectHotspotDirectly; null when no search is running.
     */
    private String focusSsid;
    private QlinkWifiAP wifiAP;
    private PrivacyInfoUtil privacyInfoUtil;
    private String apSsid;
    /**
     * Guarded by this object's lock through the synchronized set and cancel methods; null when no
     * search timeout is pending.
     */
    private Timer scanFocusApTimer;

    public QlinkNetworkMgr(QlinkLogicProcessor logicProcessor) {
        this.logicProcessor = logicProcessor;
    }

    private QlinkLogicProcessor logicProcessor = null;

    /**
     * Reads the state through the getMobileDataEnabled method found by reflection on
     * ConnectivityManager; any failure, including a missing method, is printed and reported as
     * false.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean isMobileDataEnabled = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method getMobileDataEnabledMethod = connectivityManager.getClass().getMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
           isMobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isMobileDataEnabled;
    }

    /**
     * Created on first use and then reused.
     */
    private PrivacyInfoUtil getPrivacyInfoUtil() {
        if (privacyInfoUtil == null) {
            privacyInfoUtil = new PrivacyInfoUtil();
        }

        return privacyInfoUtil;
    }

    /**
     * Tries the connectivity service object first and falls back to the ConnectivityManager
     * method; true means one of the reflective calls returned without throwing.
     */
    public static boolean setMobileDataEnabled(Context context, boolean enabled) {
        boolean result = setMobileDataByService(context, enabled);
        if (result) {
            return true;
        }

        return setMobileDataByMethod(context, enabled);
    }

    /**
     * Reads the private mService field of ConnectivityManager and calls its declared
     * setMobileDataEnabled(boolean). Each reflection step that fails is printed and gives false.
     */
    private static boolean setMobileDataByService(Context context, boolean enabled) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Field cmService = null;
        try {
            cmService = cm.getClass().getDeclaredField("mService");
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
            return false;
        }
        if (null == cmService) {
            return false;
        }
        cmService.setAccessible(true);
        Object cmInstance = null;
        try {
            cmInstance = cmService.get(cm);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            return false;
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
            return false;
        }
        Method method = null;
        try {
            method = cmInstance.getClass().getDeclaredMethod("setMobileDataEnabled", new Class[] { boolean.class });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        }
        if (null == method) {
            return false;
        }
        method.setAccessible(true);
        try {
            method.invoke(cmInstance, enabled);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks up a public setMobileDataEnabled(boolean) on ConnectivityManager itself; any
     * exception, including one thrown by the call, gives false.
     */
    private static boolean setMobileDataByMethod(Context context, boolean enabled) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method method = null;
        try {
            method = cm.getClass().getMethod("setMobileDataEnabled", new Class[] { boolean.class });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            method.setAccessible(true);
            method.invoke(cm, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Connection attempts need no handling here; success and failure arrive through onConnected
     * and onError.
     */
    @Override
    public void onConnecting(String ssid) {

    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        // Search mode: if the target is in the results, scanning and the timeout stop and the
        // network is joined with Wi-Fi enabled. If not, a plain connect is tried and only a true
        // result stops scanning and the timeout; otherwise both keep running until a later scan or
        // the timeout. Peer discovery is skipped either way.
        if (focusSsid != null) {
            boolean has = false;
            for (ScanResult scanResult : results) {
                if (QlinkNetworkUtil.ssidEquals(focusSsid, scanResult.SSID)) {
                    has = true;
                    break;
                }
            }

            if (has) {
                cancelScanFocusApTimer();
                if (wifiSupplicant != null) {
                    wifiSupplicant.stopWifiApScan();
                    wifiSupplicant.connectAndEnableWifi(focusSsid,
                            null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_SEC);
                } else {
                    QlinkAppUtil.Log.error("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "----onScanned:  had stop has=true");
                }
            } else {
                if (wifiSupplicant != null) {
                    if (wifiSupplicant.connect(focusSsid, null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_SEC)) {
                        wifiSupplicant.stopWifiApScan();
                        cancelScanFocusApTimer();
                    }
                } else {
                    QlinkAppUtil.Log.error("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "----onScanned:  had stop has=false");
                }
            }

            return;
        }

        // Peer mode: each hotspot whose SSID has the prefix and is longer than six characters is
        // decoded to an id. Ids that decode to 0 are skipped, a repeated id keeps the later SSID,
        // and the map goes to the processor even when empty.
        Map<Long, String> peerNames = new HashMap<Long, String>();
        getPrivacyInfoUtil().recordSsid(apSsid);
        for (ScanResult scanResult : results) {
            if (scanResult != null && scanResult.SSID != null && scanResult.SSID.startsWith("QQ_")) {
                String apSsidSuffix = scanResult.SSID;
                // 热点名前6个字符之后为编码后的 id
                if (apSsidSuffix.length() > 6) {
                    apSsidSuffix = apSsidSuffix.substring(6, apSsidSuffix.length());
                    long p2pId = QlinkUtil.decodeId(apSsidSuffix);
                    if (0L == p2pId) {
                        continue;
                    }
                    peerNames.put(p2pId, scanResult.SSID);
                }
            }
        }

        logicProcessor.onPeerNames(peerNames);
    }

    /**
     * Synchronized with setScanFocusApTimer so a timer is cancelled and dropped once; safe to call
     * when none is pending.
     */
    protected synchronized void cancelScanFocusApTimer() {
        if (null != scanFocusApTimer) {
            QlinkAppUtil.Log.info("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "cancelScanFocusApTimer");
            scanFocusApTimer.cancel();
            scanFocusApTimer = null;
        }
    }

    /**
     * Drops the current supplicant and hotspot before joining ssid. The saved configuration of the
     * previous network is removed unless the device is already connected to it and it is the one
     * requested, so rejoining the current network keeps it. An empty ssid fails with -103 only
     * after this teardown.
     */
    public void connectHotspot(String ssid, boolean noInitiativeScan) {
        if (wifiSupplicant != null) {
            wifiSupplicant.stopWifiApScan();
            wifiSupplicant.stop();

            boolean isCurConned = QlinkWifiSupplicant.isWifiConnected();
            String curConnSSid = QlinkWifiSupplicant.getCurrentSsid();
            int gatway = (QlinkWifiSupplicant.getDhcpInfo() !=null) ? QlinkWifiSupplicant.getDhcpInfo().gateway : 0;
            QlinkAppUtil.Log.info("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "connectHotspot ssid:"+ssid
                    +" and have wifisupplicant and ssid:"+this.ssid+ " isCurConned:"+isCurConned+" curConnSSid:"+curConnSSid
                    +" gateway:"+QlinkNetworkUtil.intToIp(gatway));
            if (!(isCurConned && QlinkNetworkUtil.ssidEquals(ssid, curConnSSid) && QlinkNetworkUtil.ssidEquals(curConnSSid, this.ssid))) {
                QlinkAppUtil.Log.info("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "connectHotspot removessid:"+this.ssid);
                wifiSupplicant.removeConfiguredNetwork(this.ssid);
            }
            wifiSupplicant = null;
        }

        if (wifiAP != null) {
            wifiAP.closeWifiAp();
            wifiAP = null;
        }

        // A search for a network from connectHotspotDirectly ends here too.
        focusSsid = null;
        cancelScanFocusApTimer();

        if (ssid == null || ssid.length() == 0) {
            logicProcessor.onConnectFailed(-103);
            return;
        }

        wifiSupplicant = new QlinkWifiSupplicant(BaseApplication.getContext(), this);
        this.ssid = ssid;
        wifiSupplicant.connectAndEnableWifi(ssid, null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_SEC);

        // Scanning runs only when the caller asks for it; the connection attempt does not depend
        // on it.
        if (!noInitiativeScan) {
            wifiSupplicant.startWifiApScan();
        }
    }

    /**
     * Starts a search for ssid: a scan is started and a connect attempted at once. A true result
     * ends the scan; otherwise the 30 s timeout starts and onScanResults keeps looking. this.ssid
     * is left unchanged here.
     */
    public void connectHotspotDirectly(String ssid) {
        if (wifiSupplicant != null) {
            QlinkAppUtil.Log.error("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "connectHotspotDirectly: but mQlinkWifiSupplicant is not null, did not close last?");
            stop();
        }

        QlinkAppUtil.Log.info("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "connectHotspotDirectly : beforeFocusSsid:"+focusSsid+" FocusSsid:"+ssid);
        if (ssid == null || ssid.length() == 0) {
            logicProcessor.onConnectFailed(-103);
            return;
        }

        focusSsid = ssid;
        wifiSupplicant = new QlinkWifiSupplicant(BaseApplication.getContext(), this);
        wifiSupplicant.startWifiApScan();
        if (wifiSupplicant.connect(ssid, null, QlinkLogicEngine.WIFI_CONNECT_TIMEOUT_SEC)) {
            wifiSupplicant.stopWifiApScan();
        } else {
            setScanFocusApTimer();
        }
    }

    @Override
    public void onConnected(int gateway) {
        logicProcessor.onConnectSuccess(gateway);
    }

    /**
     * Any existing supplicant or hotspot is stopped first; the outcome arrives later through
     * onWifiApCreateResult.
     */
    public void createHotspot(String ssid) {
        if (wifiAP != null || wifiSupplicant != null) {
            QlinkAppUtil.Log.error("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "createHotspot: but mQlinkWifiAP is not null, did not close last?");
            stop();
        }

        wifiAP = new QlinkWifiAP(BaseApplication.getContext(), this);
        wifiAP.createWifiAp(ssid, null);
    }

    @Override
    public void onWifiApClosed(String ssid, int byReason) {
        logicProcessor.onWifiApClosed(ssid, byReason);
    }

    @Override
    public void onWifiApCreateResult(boolean ok, String ssid, int errMsgId) {
        // When the hotspot comes up with mobile data on, data is switched off and the processor is
        // told whether that worked, before it gets the create result.
        if (ok) {
            if (isMobileDataEnabled(BaseApplication.getContext())) {
                boolean dataSet = setMobileDataEnabled(BaseApplication.getContext(), false);
                logicProcessor.onCloseMobileData(dataSet);
            }
        }

        logicProcessor.onCreateResult(ok, ssid, errMsgId);
    }

    @Override
    public void onError(int errMsgId) {
        logicProcessor.onConnectFailed(errMsgId);
    }

    /**
     * Returns 0 when no supplicant exists.
     */
    public int getGateway() {
        return wifiSupplicant != null ? wifiSupplicant.getGateway() : 0;
    }

    /**
     * When a supplicant already exists, stop() also clears focusSsid, so the new scan's results
     * are read as peer names.
     */
    public void scanUserByHotspot() {
        if (wifiSupplicant != null) {
            QlinkAppUtil.Log.error("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "scanUserByHotspot: but mQlinkWifiSupplicant is not null, did not close last?");
            stop();
        }
        QlinkAppUtil.Log.info("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "scanUserByHotspot : FocusSsid:" + focusSsid);
        wifiSupplicant = new QlinkWifiSupplicant(BaseApplication.getContext(), this);
        wifiSupplicant.startWifiApScan();
    }

    public void setApSsid(String ssid) {
        apSsid = ssid;
    }

    /**
     * A second request while a timer is pending is logged and ignored, so the first deadline
     * stands.
     */
    protected synchronized void setScanFocusApTimer() {
        if (null != scanFocusApTimer) {
            QlinkAppUtil.Log.error("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "setScanFocusApTimer, but ScanFocusApTimer is not null");
            return;
        }
        QlinkAppUtil.Log.info("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, " setScanFocusApTimer");
        scanFocusApTimer = new Timer();
        scanFocusApTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer removes itself first so a later search can set a new one, then ends
                // the scan and fails the connection with -100.
                cancelScanFocusApTimer();
                // stop() on another thread may have dropped the supplicant already.
                QlinkWifiSupplicant supplicant = wifiSupplicant;
                if (supplicant != null) {
                    supplicant.stopWifiApScan();
                }
                QlinkNetworkMgr.this.onError(-100);
            }
        }, 30 * 1000);
    }

    /**
     * Full teardown: scanning stops, the saved configuration for ssid is removed, the hotspot is
     * closed, and any search and its timeout end.
     */
    public void stop() {
        QlinkAppUtil.Log.debug("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "stop");

        if (wifiSupplicant != null) {
            wifiSupplicant.stopWifiApScan();
            wifiSupplicant.stop();
            wifiSupplicant.removeConfiguredNetwork(ssid);

            wifiSupplicant = null;
        }

        if (wifiAP != null) {
            wifiAP.closeWifiAp();
            wifiAP = null;
        }

        focusSsid = null;

        cancelScanFocusApTimer();
    }

    /**
     * Like stop() but keeps the saved network configuration and drops the hotspot reference
     * without closing it.
     */
    public void weakStop() {
        QlinkAppUtil.Log.debug("QlinkNetworkMgr", QlinkAppUtil.Log.levelVerbose, "weakStop");

        if (wifiSupplicant != null) {
            wifiSupplicant.stopWifiApScan();
            wifiSupplicant.stop();

            wifiSupplicant = null;
        }

        if (wifiAP != null) {
            wifiAP = null;
        }

        focusSsid = null;

        cancelScanFocusApTimer();
    }
}
