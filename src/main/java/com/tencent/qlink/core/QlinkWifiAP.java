/*
 * Creates and tears down a Wi-Fi hotspot by calling hidden WifiManager methods through reflection,
 * then watches it with two polling timers. createWifiAp clears any running hotspot or turns
 * station Wi-Fi off, builds a WifiConfiguration, stores the requested ssid and enables the
 * hotspot. On success it starts a create timer that checks every 500 ms until the live hotspot's
 * SSID matches. That timer then hands over to a state-check timer, which reports when the hotspot
 * goes away. The timers, retryCount and ssid are shared between the caller's thread and the timer
 * threads, and the timers are started and stopped only inside synchronized methods. Outcomes reach
 * the caller through WifiApStateListener callbacks with numeric codes; createWifiAp's boolean
 * return only says whether the enable call was accepted.
 */
package com.tencent.qlink.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tencent.open.business.base.MobileInfoUtil;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qmethod.pandoraex.monitor.DeviceInfoMonitor;
import com.tencent.qmethod.pandoraex.monitor.LocationMonitor;
import com.tencent.qmethod.pandoraex.monitor.NetworkMonitor;
import com.tencent.qphone.base.util.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkWifiAP {
    public static class WifiApIpAddrInfo {
    }

    /**
     * Callbacks come from timer threads as well as the calling thread; errorCode is 0 only with a
     * successful create result, and every closure report carries a non-zero code.
     */
    interface WifiApStateListener {
        void onWifiApClosed(String ssid, int errorCode);

        void onWifiApCreateResult(boolean isSuccess, String ssid, int errorCode);
    }

    private Context context;

    /**
     * Non-null only while the create check runs; the start method creates a timer only when this
     * is null, so a second start while one runs does nothing.
     */
    private Timer createTimer = null;

    private Timer stateCheckTimer = null;

    /**
     * Counts create checks that found the hotspot on but with a different SSID; reset each time a
     * new create timer is started.
     */
    private int retryCount = 0;

    /**
     * Last requested hotspot name, read by both timer tasks.
     */
    private String ssid = null;

    private WifiApStateListener listener;

    public QlinkWifiAP(Context context, WifiApStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * When the config object carries a private mWifiApProfile field, copies its SSID, BSSID and
     * key into the standard fields of the same object and returns it. A reflection failure is only
     * printed, so the result may be unchanged or partly filled; null comes back only for null
     * input.
     */
    private static WifiConfiguration readHtcWifiApConfiguration(WifiConfiguration standard) {
        if (standard == null) {
            Log.error("QlinkWifiAP", Log.levelVerbose, "getHtcWifiApConfiguration standard=null");
            return null;
        }
        try {
            Field wifiApConfField = standard.getClass().getDeclaredField("mWifiApProfile");
            wifiApConfField.setAccessible(true);
            Object htcWifiApConf = wifiApConfField.get(standard);
            if (htcWifiApConf != null) {
                Field htcSsidField = htcWifiApConf.getClass().getDeclaredField("SSID");
                htcSsidField.setAccessible(true);
                standard.SSID = (String) htcSsidField.get(htcWifiApConf);
                htcSsidField.setAccessible(false);
                Field htcBssidField = htcWifiApConf.getClass().getDeclaredField("BSSID");
                htcBssidField.setAccessible(true);
                standard.BSSID = (String) htcBssidField.get(htcWifiApConf);
                htcBssidField.setAccessible(false);
                Field htcPskField = htcWifiApConf.getClass().getDeclaredField("key");
                htcPskField.setAccessible(true);
                standard.preSharedKey = (String) htcPskField.get(htcWifiApConf);
                htcPskField.setAccessible(false);
            }
            wifiApConfField.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return standard;
    }

    /**
     * Reads the current hotspot config through the hidden getWifiApConfiguration method. A config
     * with a null or empty SSID is refilled from the profile field. The result is null when the
     * platform returns none or the call throws.
     */
    private static WifiConfiguration loadWifiApConfiguration() {
        WifiConfiguration config = null;
        WifiManager wm = (WifiManager) BaseApplication.getContext().getSystemService("wifi");
        try {
            Method getWifiApConfiguration = wm.getClass().getMethod("getWifiApConfiguration");
            getWifiApConfiguration.setAccessible(true);
            config = (WifiConfiguration) getWifiApConfiguration.invoke(wm);
            if (config != null && (config.SSID == null || (config.SSID != null && config.SSID.length() == 0))) {
                config = readHtcWifiApConfiguration(config);
            } else if (config == null) {
                Log.error("QlinkWifiAP", Log.levelVerbose, "getWifiApConfiguration config=null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Joins manufacturer and model as "MANUFACTURER-model" and matches one identifier
     * case-insensitively, only on API level 15. For a matching device, both create and close skip
     * the hotspot calls.
     */
    private boolean isWifiApApiExcepPhone() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = DeviceInfoMonitor.getModel();
        String deviceID = manufacturer + "-" + model;
        if (deviceID == null) {
            return false;
        }
        boolean isExcepPhone = false;
        if (deviceID.equalsIgnoreCase("motorola-XT910") && Build.VERSION.SDK_INT == 15) {
            Log.error("QlinkWifiAP", Log.levelVerbose, "isWifiApApiExcepPhone:" + deviceID + " api-level:" + Build.VERSION.SDK_INT);
            isExcepPhone = true;
        }
        return isExcepPhone;
    }

    /**
     * Any failure, including a missing method, yields false. Callers read false as "hotspot off",
     * so the state timer would then report code 13.
     */
    public static boolean isWifiApEnabled() {
        boolean enabled = false;
        try {
            WifiManager wm = (WifiManager) BaseApplication.getContext().getSystemService("wifi");
            Method isWifiApEnabled = wm.getClass().getMethod("isWifiApEnabled");
            isWifiApEnabled.setAccessible(true);
            enabled = ((Boolean) isWifiApEnabled.invoke(wm)).booleanValue();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Mirrors the standard fields into the mWifiApProfile object. secureType becomes "open" when
     * preSharedKey is null, otherwise "wpa2-psk" with the key copied, and dhcpEnable is set to 1.
     * The same object is returned; without the profile field it is left as it was.
     */
    private static WifiConfiguration writeHtcWifiApConfiguration(WifiConfiguration standard) {
        if (standard == null) {
            Log.error("QlinkWifiAP", Log.levelVerbose, "setHtcWifiApConfiguration standard=null");
            return null;
        }
        try {
            Field wifiApConfField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            wifiApConfField.setAccessible(true);
            Object htcWifiApConf = wifiApConfField.get(standard);
            wifiApConfField.setAccessible(false);
            if (htcWifiApConf != null) {
                Field htcSsidField = htcWifiApConf.getClass().getDeclaredField("SSID");
                htcSsidField.set(htcWifiApConf, standard.SSID);
                Field htcBssidField = htcWifiApConf.getClass().getDeclaredField("BSSID");
                htcBssidField.setAccessible(true);
                htcBssidField.set(htcWifiApConf, standard.BSSID);
                htcBssidField.setAccessible(false);
                if (standard.preSharedKey == null) {
                    Field secureTypeField = htcWifiApConf.getClass().getDeclaredField("secureType");
                    secureTypeField.set(htcWifiApConf, "open");
                } else {
                    Field secureTypeField = htcWifiApConf.getClass().getDeclaredField("secureType");
                    secureTypeField.set(htcWifiApConf, "wpa2-psk");
                    Field htcPskField = htcWifiApConf.getClass().getDeclaredField("key");
                    htcPskField.set(htcWifiApConf, standard.preSharedKey);
                }
                Field htcDhcpEnable = htcWifiApConf.getClass().getDeclaredField("dhcpEnable");
                htcDhcpEnable.setInt(htcWifiApConf, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return standard;
    }

    private synchronized void startCreateWifiApTimer() {
        if (this.createTimer == null) {
            this.createTimer = new Timer();
            this.retryCount = 0;
            this.createTimer.schedule(new TimerTask() {
                // Counts only ticks where the hotspot was off. At a 500 ms period, 100 such ticks
                // is about 50 seconds.
                int checkCount = 0;

                @Override
                public void run() {
                    Log.info("QlinkWifiAP", Log.levelVerbose, "create wifiap check the state of wifiap");
                    WifiConfiguration apConfig = null;
                    boolean wifiapCreateSucess = false;
                    WifiManager mWifiManager = (WifiManager) context.getSystemService("wifi");
                    boolean isApEnabled = isWifiApEnabled();
                    if (isApEnabled) {
                        apConfig = loadWifiApConfiguration();
                        // Success needs both an enabled hotspot and a config whose SSID matches
                        // the requested one by QlinkNetworkUtil.ssidEquals.
                        wifiapCreateSucess = (apConfig != null && QlinkNetworkUtil.ssidEquals(ssid, apConfig.SSID));
                        if (wifiapCreateSucess) {
                            // Stopping first means no later tick of this task reports a second
                            // result.
                            stopCreateWifiApTimer();
                            String localIP = "";
                            // The local IP and MAC are only logged; localIP stays empty when no
                            // connection info is available.
                            WifiInfo wifiInfo = LocationMonitor.getConnectionInfo(mWifiManager);
                            if (wifiInfo != null) {
                                int ipAdd = NetworkMonitor.getIpAddress(wifiInfo);
                                localIP = QlinkNetworkUtil.intToIp(ipAdd);
                            }
                            String localMac = MobileInfoUtil.getLocalMacAddress();
                            Log.info("QlinkWifiAP", Log.levelVerbose, "create wifiap check the state of wifiap. create sucess." + "SSID:[" + apConfig.SSID + "] localIP:[" + localIP + "] localMac:[" + localMac + "]");
                            // From here the state timer takes over watching the created hotspot.
                            startHotspotStateCheckTimer();
                            if (listener != null) {
                                listener.onWifiApCreateResult(true, ssid, 0);
                            }
                        } else {
                            // Post-increment: with retryCount 0 through 10 the test fails; the
                            // 12th mismatched check sees 11 > 10 and reports code 7.
                            if (retryCount++ > 10) {
                                Log.info("QlinkWifiAP", Log.levelVerbose, "create wifiap check the state of wifiap. ap is enabled but ssid error and create failed");
                                stopCreateWifiApTimer();
                                if (listener != null) {
                                    listener.onWifiApCreateResult(false, ssid, 7);
                                }
                            }
                        }
                    } else {
                        checkCount++;
                        // The 100th tick with the hotspot off, about 50 s after start, ends the
                        // attempt with code 2.
                        if (checkCount == 100) {
                            Log.info("QlinkWifiAP", Log.levelVerbose, "create wifiap check the state of wifiap time out and create failed");
                            stopCreateWifiApTimer();
                            if (listener != null) {
                                listener.onWifiApCreateResult(false, ssid, 2);
                            }
                        } else if (checkCount > 40 && mWifiManager.isWifiEnabled()) {
                            Log.info("QlinkWifiAP", Log.levelVerbose, "create wifiap check the state of wifiap. wifi is enabled and create failed");
                            stopCreateWifiApTimer();
                            if (listener != null) {
                                listener.onWifiApCreateResult(false, ssid, 8);
                            }
                        }
                    }
                }

            }, 500, 500);
        }
    }

    /**
     * Polls every 500 ms. A tick finding the hotspot off (13), no config (15), a null SSID (16) or
     * a different SSID (17) ends the watch. A matching SSID keeps it running.
     */
    private synchronized void startHotspotStateCheckTimer() {
        if (this.stateCheckTimer == null) {
            Log.info("QlinkWifiAP", Log.levelVerbose, " startHotspotStateCheckTimer");
            this.stateCheckTimer = new Timer();
            this.stateCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int errorCode = 0;
                    boolean needClose = false;
                    boolean apEnabled = isWifiApEnabled();
                    if (apEnabled) {
                        WifiConfiguration apconfig = loadWifiApConfiguration();
                        if (apconfig == null) {
                            needClose = true;
                            errorCode = 15;
                            Log.info("QlinkWifiAP", Log.levelVerbose, "look up the state of wifiap. apconfig err. it be closed");
                        } else if (apconfig.SSID != null) {
                            if (!QlinkNetworkUtil.ssidEquals(ssid, apconfig.SSID)) {
                                needClose = true;
                                errorCode = 17;
                                Log.info("QlinkWifiAP", Log.levelVerbose, "look up the state of wifiap. it be closed and current wifi:" + apconfig.SSID);
                            }
                        } else {
                            needClose = true;
                            errorCode = 16;
                            Log.info("QlinkWifiAP", Log.levelVerbose, "look up the state of wifiap. apconfig ssid err. it be closed");
                        }
                    } else {
                        needClose = true;
                        errorCode = 13;
                        Log.info("QlinkWifiAP", Log.levelVerbose, "look up the state of wifiap. it be closed");
                    }

                    // Stopping first clears stateCheckTimer, so a later successful create can
                    // start a fresh state timer, and closure is reported only once.
                    if (needClose) {
                        stopWifiApStateTimer();
                        if (listener != null) {
                            listener.onWifiApClosed(ssid, errorCode);
                        }
                    }
                }
            }, 500, 500);
        }
    }

    /**
     * Cancelling from inside the task's own run is allowed by Timer: the current run completes but
     * no further runs follow.
     */
    private synchronized void stopCreateWifiApTimer() {
        if (this.createTimer != null) {
            Log.info("QlinkWifiAP", Log.levelVerbose, "QuickT, stopCreateWifiApTimer");
            this.createTimer.cancel();
            this.createTimer = null;
        }
    }

    private synchronized void stopWifiApStateTimer() {
        if (this.stateCheckTimer != null) {
            Log.info("QlinkWifiAP", Log.levelVerbose, "stopWifiApStateTimer");
            this.stateCheckTimer.cancel();
            this.stateCheckTimer = null;
        }

    }

    /**
     * Both timers stop first, so a deliberate close never produces an onWifiApClosed callback. The
     * hotspot is disabled, then the stored config is replaced by one named after the device model
     * with no key. Through the profile field, that config is written as "open".
     */
    public void closeWifiAp() {
        Log.info("QlinkWifiAP", Log.levelVerbose, "close WifiAp");
        stopCreateWifiApTimer();
        stopWifiApStateTimer();

        if (isWifiApApiExcepPhone()) {
            return;
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = DeviceInfoMonitor.getModel();
        config = writeHtcWifiApConfiguration(config);
        try {
            WifiManager wm = (WifiManager) context.getSystemService("wifi");
            Method setWifiApEnabled = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApEnabled.setAccessible(true);
            // A null config with false only switches the hotspot off; the stored config is set
            // separately below.
            setWifiApEnabled.invoke(wm, null, false);

            Method setWifiApConfiguration = wm.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setWifiApConfiguration.setAccessible(true);
            setWifiApConfiguration.invoke(wm, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when setWifiApEnabled accepts the request; whether the hotspot really came
     * up arrives later through onWifiApCreateResult. Immediate failures report code 22 for the
     * excepted device, 9 when the call returns false, and 6 when reflection throws.
     */
    public boolean createWifiAp(String ssid, String psk) {
        Log.warn("QlinkWifiAP", Log.levelVerbose, "create wifiap ssid:" + ssid);
        boolean isSucess = false;
        if (isWifiApApiExcepPhone()) {
            if (listener != null) {
                listener.onWifiApCreateResult(false, ssid, 22);
            }
            return isSucess;
        }

        WifiManager wm = (WifiManager) context.getSystemService("wifi");
        // An existing hotspot is closed, which also stops both timers. Otherwise station Wi-Fi is
        // switched off before the hotspot is enabled.
        if (isWifiApEnabled()) {
            closeWifiAp();
        } else {
            try {
                wm.setWifiEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        // A null key or one shorter than 8 characters leaves the hotspot open. For example,
        // "1234567" adds no WPA_PSK and no key, so the profile is also written as "open".
        if (psk != null && psk.length() >= 8) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = psk;
        }
        config = writeHtcWifiApConfiguration(config);
        // Both check tasks compare the live hotspot against this field, so it must hold the
        // requested name before the create timer starts them.
        this.ssid = ssid;
        try {
            Method setWifiApEnabled = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApEnabled.setAccessible(true);
            // The reflective result is unboxed; a null return would throw and be reported with
            // code 6.
            isSucess = (boolean) setWifiApEnabled.invoke(wm, config, true);
            if (isSucess) {
                Log.warn("QlinkWifiAP", Log.levelVerbose, "create wifiap. SSID:" + ssid);
                // If a create timer is still running, for example from an earlier attempt while
                // the hotspot stayed off, this start does nothing. The old task then continues
                // with its own counters, checking against the new ssid.
                startCreateWifiApTimer();
            } else {
                Log.warn("QlinkWifiAP", Log.levelVerbose, "failure to create wifiap. SSID:" + ssid + " setWifiApEnabled failed");
                if (listener != null) {
                    listener.onWifiApCreateResult(false, ssid, 9);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onWifiApCreateResult(false, ssid, 6);
            }
            e.printStackTrace();
        }
        return isSucess;
    }
}
