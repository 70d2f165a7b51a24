// Stands in for the host app's privacy monitor of location data: passes straight through to WifiManager.
package com.tencent.qmethod.pandoraex.monitor;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class LocationMonitor {

    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        return wifiManager.getConnectionInfo();
    }
}
