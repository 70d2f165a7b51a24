/* Stand-in for the phone's Wi-Fi radio: hotspots "on the air" are lines "SSID<TAB>owner address" in a file shared by the instances on this machine. */
package com.tencent.qphone.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings (system properties): "qlink.self.address", this instance's address (default
 * 127.0.0.1); "qlink.air.file", the shared file of hotspots on the air (default qlink-air.txt
 * under java.io.tmpdir). Making a hotspot writes its line, stopping it removes the line, a scan
 * lists the other instances' lines, and joining one makes its owner the gateway. State
 * broadcasts are sticky, as the platform's are, and are sent from the main looper.
 */
public class StandInWifiManager extends WifiManager {

    private static StandInWifiManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String selfAddress = System.getProperty("qlink.self.address", "127.0.0.1");
    private final File airFile = new File(System.getProperty("qlink.air.file",
        new File(System.getProperty("java.io.tmpdir"), "qlink-air.txt").getPath()));

    private boolean wifiEnabled = true;
    private boolean apEnabled = false;
    private WifiConfiguration apConfig;
    private final List<WifiConfiguration> networks = new ArrayList<WifiConfiguration>();
    private int nextNetworkId = 0;
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    private int joinedNetworkId = -1;
    private String joinedSsid;
    private String gatewayAddress;

    /**
     * The radio of the given application; a new application gets a new radio.
     */
    public static synchronized StandInWifiManager forContext(Context context) {
        if (instance == null || instance.context != context) {
            instance = new StandInWifiManager(context);
        }
        return instance;
    }

    private StandInWifiManager(Context context) {
        super(context, new IWifiManager.Default(), Looper.getMainLooper());
        this.context = context;
        // A hotspot left on the air by an earlier run at this address is gone.
        writeAir(null);
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        // Always switches the state and returns true, while the platform returns false and changes
        // nothing for apps that target its newer releases.
        synchronized (this) {
            if (wifiEnabled == enabled) {
                return true;
            }
            wifiEnabled = enabled;
            if (!enabled) {
                scanResults = new ArrayList<ScanResult>();
                leave();
            }
        }
        Intent intent = new Intent(WIFI_STATE_CHANGED_ACTION);
        intent.putExtra(EXTRA_WIFI_STATE, enabled ? WIFI_STATE_ENABLED : WIFI_STATE_DISABLED);
        intent.putExtra(EXTRA_PREVIOUS_WIFI_STATE, enabled ? WIFI_STATE_DISABLED : WIFI_STATE_ENABLED);
        broadcast(intent, true);
        return true;
    }

    @Override
    public synchronized boolean isWifiEnabled() {
        return wifiEnabled;
    }

    @Override
    public synchronized int getWifiState() {
        return wifiEnabled ? WIFI_STATE_ENABLED : WIFI_STATE_DISABLED;
    }

    @Override
    public boolean startScan() {
        List<ScanResult> results = new ArrayList<ScanResult>();
        synchronized (this) {
            if (!wifiEnabled) {
                return false;
            }
            for (String[] hotspot : readAir()) {
                // Every hotspot gets the same fixed level -50, frequency 2437 and "[ESS]", where
                // the platform reports what the radio measured. The list is also filled before
                // this returns, not when a later scan completes.
                ScanResult result = new ScanResult();
                result.SSID = hotspot[0];
                result.BSSID = bssid(hotspot[1]);
                result.capabilities = "[ESS]";
                result.level = -50;
                result.frequency = 2437;
                results.add(result);
            }
            scanResults = results;
        }
        Intent intent = new Intent(SCAN_RESULTS_AVAILABLE_ACTION);
        intent.putExtra(EXTRA_RESULTS_UPDATED, true);
        broadcast(intent, false);
        return true;
    }

    @Override
    public synchronized List<ScanResult> getScanResults() {
        return new ArrayList<ScanResult>(scanResults);
    }

    @Override
    public synchronized List<WifiConfiguration> getConfiguredNetworks() {
        return new ArrayList<WifiConfiguration>(networks);
    }

    @Override
    public synchronized int addNetwork(WifiConfiguration config) {
        WifiConfiguration stored = new WifiConfiguration(config);
        stored.networkId = nextNetworkId++;
        networks.add(stored);
        return stored.networkId;
    }

    /**
     * With attemptConnect, leaves the current network and joins this one if its hotspot is on the
     * air.
     */
    @Override
    public synchronized boolean enableNetwork(int netId, boolean attemptConnect) {
        WifiConfiguration config = findNetwork(netId);
        if (config == null) {
            return false;
        }
        // The join is settled before this returns, and only the broadcast is posted for later,
        // while the platform only starts the connection and reports it afterwards. When no line on
        // the air carries the SSID, nothing is joined, yet true is still returned.
        if (attemptConnect && wifiEnabled) {
            String ssid = unquote(config.SSID);
            if (joinedNetworkId != netId) {
                leave();
            }
            for (String[] hotspot : readAir()) {
                if (hotspot[0].equals(ssid)) {
                    joinedNetworkId = netId;
                    joinedSsid = ssid;
                    gatewayAddress = hotspot[1];
                    sendNetworkState(true);
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public synchronized boolean removeNetwork(int netId) {
        WifiConfiguration config = findNetwork(netId);
        if (config == null) {
            return false;
        }
        networks.remove(config);
        if (joinedNetworkId == netId) {
            leave();
        }
        return true;
    }

    @Override
    public boolean saveConfiguration() {
        // Stores nothing on disk. Networks live only in this object, and a new application gets an
        // empty list, unlike the platform, which keeps configured networks.
        return true;
    }

    @Override
    public synchronized WifiInfo getConnectionInfo() {
        if (joinedSsid == null) {
            return new WifiInfo();
        }
        WifiInfo info = new WifiInfo.Builder()
            .setSsid(joinedSsid.getBytes(StandardCharsets.UTF_8))
            .setBssid(bssid(gatewayAddress))
            .setNetworkId(joinedNetworkId)
            .setRssi(-50)
            .build();
        try {
            info.setInetAddress(InetAddress.getByName(selfAddress));
        } catch (IOException e) {
        }
        info.setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    /**
     * ipAddress is this instance's address; gateway the joined hotspot's owner, 0 when none.
     */
    @Override
    public synchronized DhcpInfo getDhcpInfo() {
        DhcpInfo info = new DhcpInfo();
        info.ipAddress = toInt(selfAddress);
        info.netmask = toInt("255.255.255.0");
        info.gateway = joinedSsid == null ? 0 : toInt(gatewayAddress);
        return info;
    }

    /**
     * Hidden platform call, reached by reflection. Enabling puts the configured SSID on the air.
     */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        String ssid;
        synchronized (this) {
            if (enabled && config != null) {
                apConfig = config;
            }
            apEnabled = enabled && apConfig != null;
            ssid = apEnabled ? unquote(apConfig.SSID) : null;
        }
        writeAir(ssid);
        return true;
    }

    @Override
    public synchronized boolean isWifiApEnabled() {
        return apEnabled;
    }

    @Override
    public synchronized WifiConfiguration getWifiApConfiguration() {
        return apConfig;
    }

    @Override
    public synchronized boolean setWifiApConfiguration(WifiConfiguration config) {
        apConfig = config;
        return true;
    }

    private WifiConfiguration findNetwork(int netId) {
        for (WifiConfiguration config : networks) {
            if (config.networkId == netId) {
                return config;
            }
        }
        return null;
    }

    private void leave() {
        if (joinedSsid != null) {
            joinedSsid = null;
            joinedNetworkId = -1;
            gatewayAddress = null;
            sendNetworkState(false);
        }
    }

    private void sendNetworkState(boolean connected) {
        Intent intent = new Intent(NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(EXTRA_NETWORK_INFO, networkInfo(connected));
        if (connected) {
            intent.putExtra(EXTRA_BSSID, bssid(gatewayAddress));
            intent.putExtra(EXTRA_WIFI_INFO, getConnectionInfo());
        }
        broadcast(intent, true);
    }

    /**
     * Under Robolectric a NetworkInfo keeps its state in its shadow, so it is made there.
     */
    private static NetworkInfo networkInfo(boolean connected) {
        NetworkInfo.DetailedState detailedState = connected ? NetworkInfo.DetailedState.CONNECTED
            : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        try {
            return (NetworkInfo) Class.forName("org.robolectric.shadows.ShadowNetworkInfo")
                .getMethod("newInstance", NetworkInfo.DetailedState.class, int.class, int.class, boolean.class,
                    NetworkInfo.State.class)
                .invoke(null, detailedState, ConnectivityManager.TYPE_WIFI, 0, true, state);
        } catch (ReflectiveOperationException e) {
            NetworkInfo networkInfo = new NetworkInfo(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
            networkInfo.setDetailedState(detailedState, null, null);
            return networkInfo;
        }
    }

    private void broadcast(final Intent intent, final boolean sticky) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sticky) {
                    context.sendStickyBroadcast(intent);
                } else {
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * The other instances' hotspots: {SSID, owner address} per line of the air file.
     */
    private List<String[]> readAir() {
        List<String[]> hotspots = new ArrayList<String[]>();
        for (String line : accessAir(null, false)) {
            String[] fields = line.split("\t");
            if (fields.length == 2 && !fields[1].equals(selfAddress)) {
                hotspots.add(fields);
            }
        }
        return hotspots;
    }

    /**
     * Replaces this instance's line in the air file with ssid, or removes it when ssid is null.
     */
    private void writeAir(String ssid) {
        accessAir(ssid, true);
    }

    private List<String> accessAir(String ssid, boolean write) {
        List<String> lines = new ArrayList<String>();
        synchronized (StandInWifiManager.class) {
            try (RandomAccessFile file = new RandomAccessFile(airFile, "rw");
                 FileLock lock = file.getChannel().lock()) {
                byte[] content = new byte[(int) file.length()];
                file.readFully(content);
                for (String line : new String(content, StandardCharsets.UTF_8).split("\n")) {
                    if (line.length() > 0 && !(write && line.endsWith("\t" + selfAddress))) {
                        lines.add(line);
                    }
                }
                if (write) {
                    if (ssid != null) {
                        lines.add(ssid + "\t" + selfAddress);
                    }
                    StringBuilder text = new StringBuilder();
                    for (String line : lines) {
                        text.append(line).append('\n');
                    }
                    file.setLength(0);
                    file.write(text.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lines;
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Android's order: the first octet in the lowest byte.
     */
    private static int toInt(String address) {
        try {
            byte[] b = InetAddress.getByName(address).getAddress();
            return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        } catch (IOException e) {
            return 0;
        }
    }

    private static String bssid(String address) {
        int ip = toInt(address);
        return String.format("02:00:%02x:%02x:%02x:%02x", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff,
            (ip >> 24) & 0xff);
    }
}
