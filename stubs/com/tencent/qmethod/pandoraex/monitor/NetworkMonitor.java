// Stands in for the host app's privacy monitor of network data: passes straight through to WifiManager and WifiInfo.
package com.tencent.qmethod.pandoraex.monitor;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class NetworkMonitor {

    public static List<WifiConfiguration> getConfigureNetworks(WifiManager wifiManager) {
        return wifiManager.getConfiguredNetworks();
    }

    public static DhcpInfo getDhcpInfo(WifiManager wifiManager) {
        return wifiManager.getDhcpInfo();
    }

    public static String getSSID(WifiInfo wifiInfo) {
        return wifiInfo.getSSID();
    }

    public static int getIpAddress(WifiInfo wifiInfo) {
        return wifiInfo.getIpAddress();
    }

    public static List<ScanResult> getScanResults(WifiManager wifiManager) {
        return wifiManager.getScanResults();
    }

    public static boolean startScan(WifiManager wifiManager) {
        return wifiManager.startScan();
    }
}
