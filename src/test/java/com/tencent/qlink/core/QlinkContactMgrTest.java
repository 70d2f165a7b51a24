/*
 * Checks QlinkContactMgr's peer list. Peers that answer are added and later expire after silence,
 * peers known only by a hotspot name stay, and a hotspot name survives the peer's answer. A
 * recording processor captures the onPeers… callbacks.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.qlink.engine.QlinkLogicEngine;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QlinkContactMgrTest {

    /**
     * A peer that answered (add) and was not heard from again within twice CONNECT_TIMEOUT is
     * dropped by the 2 s sweep and reported left; a peer known only by its hotspot name stays.
     */
    @Test
    public void silentPeerExpiresAndIsReportedLeft() throws Exception {
        // CONNECT_TIMEOUT is a mutable static. Setting it to 0 makes the expiry window, twice the
        // timeout, zero, so the next sweep drops the answering peer. It is restored in finally
        // because other tests read the same static.
        int timeout = QlinkLogicEngine.CONNECT_TIMEOUT;
        QlinkLogicEngine.CONNECT_TIMEOUT = 0;
        try {
            // A blocking queue is used because the sweep reports from another thread; take and
            // poll wait for its calls.
            BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
            QlinkContactMgr contacts = new QlinkContactMgr(QlinkProcessorRecorder.record(calls, 10001L));
            // Hotspot names are given first, so the onPeersAdded for 10003 comes before the one
            // for 10002.
            contacts.updatePeerNames(new HashMap<>(Map.of(10003L, "QQ_Pi_1")));
            contacts.add(10002L, 0x0200007f, (short) 9000, "Peer", (short) 9001);
            assertEquals(List.of("onPeersAdded", Set.of(10003L)), calls.take());
            assertEquals(List.of("onPeersAdded", Set.of(10002L)), calls.take());

            // Waits up to 10 s, enough for several 2 s sweeps; a null here means the peer was
            // never reported left.
            assertEquals(List.of("onPeersLeft", Set.of(10002L)), calls.poll(10, TimeUnit.SECONDS));
            assertFalse(contacts.contains(10002L));
            assertTrue(contacts.contains(10003L));
            contacts.clear();
        } finally {
            QlinkLogicEngine.CONNECT_TIMEOUT = timeout;
        }
    }

    /** A peer known by its hotspot name keeps that name once it answers. */
    @Test
    public void answeringPeerKeepsItsName() {
        QlinkContactMgr contacts = new QlinkContactMgr(QlinkProcessorRecorder.record(new ArrayList<>(), 10001L));
        contacts.updatePeerNames(new HashMap<>(Map.of(10003L, "QQ_Pi_1")));
        // add for a uin already known by hotspot name gives the nick "Peer", yet getSsid still
        // returns the hotspot name.
        contacts.add(10003L, 0x0200007f, (short) 9000, "Peer", (short) 9001);
        assertEquals("QQ_Pi_1", contacts.getSsid(10003L));
        contacts.clear();
    }
}
