package com.tencent.qlink.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.qlink.core.QlinkBaseProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QlinkJniProxyTest {

    /** One end of the transport: a proxy bound to its address on free ports, and what reaches its processor. */
    private static final class End extends QlinkBaseProcessor {
        /**
         * Each event is a name followed by its fields. A blocking queue is used because the proxy
         * delivers events from its own threads.
         */
        final BlockingQueue<List<Object>> events = new LinkedBlockingQueue<>();
        final QlinkJniProxy proxy = new QlinkJniProxy(null);
        final int cmdPort;
        final int webPort;

        End(String address) throws Exception {
            super(null);
            InetAddress bind = InetAddress.getByName(address);
            // Port 0 picks free ports on this address; the sockets are closed again so start can
            // bind the same ports.
            try (DatagramSocket udp = new DatagramSocket(0, bind); ServerSocket tcp = new ServerSocket(0, 1, bind)) {
                cmdPort = udp.getLocalPort();
                webPort = tcp.getLocalPort();
            }
            // The property is set just before start, so each end's proxy sees its own address; the
            // test clears it in finally.
            System.setProperty("qlink.bind.address", address);
            assertTrue(proxy.start(1L, (short) cmdPort, (short) webPort, new QlinkJniNotifier(this)));
        }

        List<Object> next() throws InterruptedException {
            // Waits up to 10 s; a missing event fails through assertNotNull instead of hanging the
            // test.
            List<Object> event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event);
            return event;
        }

        @Override
        public void onRecvCmdData(int fromIp, short fromPort, int cmd, byte[] data, long cookie) {
            // The body is decoded as UTF-8 so the test can compare it as text.
            events.add(List.of("cmd", fromIp, cmd, new String(data, StandardCharsets.UTF_8), cookie));
        }

        @Override
        public void onFileRequest(int fromIp, int fromPort, String url, long requestId) {
            events.add(List.of("request", url, requestId));
        }

        @Override
        public void onRecvDone(boolean ok, int error, String url, String path, int speed, int extra, long taskId) {
            events.add(List.of("done", ok, error, path, taskId));
        }

        /**
         * Callbacks the test does not observe are left empty.
         */
        @Override
        public void onRecvStart(String url, long total, long speed, long taskId) {
        }

        @Override
        public void onRecvProgress(String url, long done, long total, int count, long has, int speed, int extra, long taskId) {
        }

        @Override
        public void onSendProgress(String path, long done, long total, int count, long has, int speed, int extra, long taskId) {
        }

        @Override
        public void onSendDone(boolean ok, int error, String path, int speed, int extra, long taskId) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isSend() {
            return false;
        }

        @Override
        public int getAppType() {
            return 0;
        }
    }

    /**
     * Two endpoints on 127.0.0.1 and 127.0.0.2: a command datagram arrives with the sender's
     * address, command, body and cookie; a file offered with acceptFile arrives through recvFile
     * byte for byte, and a wrong md5 or a refused request fails the fetch.
     */
    @Test
    public void commandsAndFilesCrossBetweenEndpoints() throws Exception {
        End a = new End("127.0.0.1");
        End b = new End("127.0.0.2");
        try {
            assertEquals((short) b.webPort, b.getPort());
            assertTrue(a.proxy.sendData(0x0200007f, (short) b.cmdPort, 10002L, (char) 0x113,
                    "hello".getBytes(StandardCharsets.UTF_8), 77L, 1));
            assertEquals(List.of("cmd", 0x0100007f, 0x113, "hello", 77L), b.next());

            // 300 KiB of random bytes from a fixed seed, so every run sends the same content.
            byte[] content = new byte[300 * 1024];
            new Random(1).nextBytes(content);
            File source = File.createTempFile("qlink-src", ".bin");
            Files.write(source.toPath(), content);
            File saved = new File(source.getParentFile(), source.getName() + ".got");
            // The query holds '+', '/', '=' and a newline, and must reach b's onFileRequest
            // unchanged.
            String query = "/?a+b/c=\n";
            // Lowercase hex MD5 of the content, two digits per byte, passed to recvFile for its
            // check.
            StringBuilder md5 = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(content)) {
                md5.append(String.format("%02x", x));
            }

            // recvFile only starts the fetch. b's onFileRequest then supplies the request id that
            // acceptFile must answer with.
            assertTrue(a.proxy.recvFile("http://127.0.0.2:" + b.webPort + query, saved.getPath(), md5.toString(), 5L, 5L));
            List<Object> request = b.next();
            assertEquals(query, request.get(1));
            assertTrue(b.proxy.acceptFile((Long) request.get(2), 5L, source.getPath(), 5L));
            // Success reports ok true, error 0, the save path and task 5, and the saved bytes must
            // match the source.
            assertEquals(List.of("done", true, 0, saved.getPath(), 5L), a.next());
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

            // The same fetch with an MD5 that does not match the content: the file is served, but
            // the fetch ends with error 2.
            assertTrue(a.proxy.recvFile("http://127.0.0.2:" + b.webPort + query, saved.getPath(),
                    "0123456789abcdef0123456789abcdef", 6L, 6L));
            assertTrue(b.proxy.acceptFile((Long) b.next().get(2), 6L, source.getPath(), 6L));
            assertEquals(List.of("done", false, 2, saved.getPath(), 6L), a.next());

            // With a null MD5 and the request refused, the fetch ends with error 1.
            assertTrue(a.proxy.recvFile("http://127.0.0.2:" + b.webPort + query, saved.getPath(), null, 7L, 7L));
            assertTrue(b.proxy.refuseFile((Long) b.next().get(2), 7L, "no such file"));
            assertEquals(List.of("done", false, 1, saved.getPath(), 7L), a.next());
        } finally {
            // Both proxies are stopped and the property is cleared even when an assertion fails,
            // so neither the ports nor the property carry into other tests.
            a.proxy.stop();
            b.proxy.stop();
            System.clearProperty("qlink.bind.address");
        }
    }
}
