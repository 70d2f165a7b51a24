/*
 * Checks that QlinkNetworkMgr goes back to reporting scanned peers by hotspot name once a hotspot
 * join ends an earlier direct search for one network.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import com.tencent.qlink.QlinkTestHost;
import com.tencent.qlink.util.QlinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QlinkNetworkMgrTest {

    /** Joining a hotspot ends an earlier search for one network, so later scans list the peers again. */
    @Test
    public void joiningHotspotEndsSearchForOneNetwork() {
        QlinkTestHost.start();
        List<List<Object>> calls = new ArrayList<>();
        QlinkNetworkMgr network = new QlinkNetworkMgr(QlinkProcessorRecorder.record(calls, 10001L));
        // connectHotspotDirectly starts a search for the one network "QQ_Pi_old"; the
        // connectHotspot call that follows must end it.
        network.connectHotspotDirectly("QQ_Pi_old");
        network.connectHotspot("QQ_Pi_new", true);
        ScanResult peer = new ScanResult();
        // A scan result named "QQ_Pi_" plus the encoded uin is recognised as peer 10002, and the
        // report maps that uin to the SSID.
        peer.SSID = "QQ_Pi_" + QlinkUtil.encodeId(10002L);
        network.onScanResults(List.of(peer));
        assertEquals(List.of("onPeerNames", Map.of(10002L, peer.SSID)), calls.get(calls.size() - 1));
        network.stop();
    }
}
