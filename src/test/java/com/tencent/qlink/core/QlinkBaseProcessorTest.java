/*
 * Exercises QlinkBaseProcessor through a QlinkAutoDiscoverProcessor built on the test host's
 * engine. One test serves this phone's own avatar over the transport's web port; the other covers
 * the avatar calls made before the transport has ever been started.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.mobileqq.app.QQAppInterface;
import com.tencent.qlink.QlinkTestHost;
import com.tencent.qlink.app.QlinkAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class QlinkBaseProcessorTest {

    /** A peer asking this phone's web port for its avatar gets the account's head from the host's cache. */
    @Test
    public void servesOwnAvatarFromHostHeadCache() throws Exception {
        QlinkAppInterface runtime = QlinkTestHost.start();
        QlinkBaseProcessor processor = new QlinkAutoDiscoverProcessor(runtime.getLogicEngine());
        InetAddress self = InetAddress.getByName("127.0.0.3");
        // Binding throwaway sockets on port 0 picks a free UDP command port and a free TCP web
        // port on 127.0.0.3. They are closed again before start, so the proxy can bind the same
        // ports.
        int cmdPort;
        int webPort;
        try (DatagramSocket udp = new DatagramSocket(0, self); ServerSocket tcp = new ServerSocket(0, 1, self)) {
            cmdPort = udp.getLocalPort();
            webPort = tcp.getLocalPort();
        }
        // Ports are passed as short, and start must return true, or the test fails before any
        // request is made.
        assertTrue(processor.getJniProxy().start(10001L, (short) cmdPort, (short) webPort, processor.getJniNotifier()));
        // "?t=avatar" on the web port asks for the account's own head. The bytes must equal the
        // host's buddy face file for 10001.
        try (InputStream avatar = new URL("http://127.0.0.3:" + webPort + "/?t=avatar").openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(QQAppInterface.getBuddyFaceFilePath("10001")).toPath()), avatar.readAllBytes());
        } finally {
            // stop runs in finally, so the bound ports are released even when the assertion fails.
            processor.getJniProxy().stop();
        }
    }

    /** A known peer's avatar is asked for, and a peer's request for ours answered, before this phone's transport was first used. */
    @Test
    public void avatarCallsBeforeTransportIsUsed() {
        QlinkBaseProcessor processor = new QlinkAutoDiscoverProcessor(QlinkTestHost.start().getLogicEngine());
        // Adds peer 10002 to the contacts only; the transport is never started in this test.
        processor.getContactMgr().add(10002L, 0x0200007f, (short) 9000, "Peer", (short) 9001);
        // With the transport unused, asking for the peer's head returns null instead of failing.
        assertNull(processor.getPeerHeadPath(10002L));
        // A peer's avatar request is still taken on: a task keyed by the local uin 10001 is
        // recorded in avatarTaskIds.
        processor.onFileRequest(0x0200007f, 9001, "/?t=avatar", 1L);
        assertTrue(processor.avatarTaskIds.contains(10001L));
        processor.getContactMgr().clear();
    }
}
