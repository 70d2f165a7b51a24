/*
 * Moves data between devices over UDP commands and HTTP. start binds both sockets and spawns a
 * receive loop for each; receiveCommands turns each valid datagram into onRecvCmdData.
 * acceptRequests gives every connection its own thread, where serveRequest reports onFileRequest
 * and blocks on a PendingRequest until acceptFile or refuseFile releases it; sendFile then streams
 * the file. recvFile and fetchPortrait start a download thread that reports start, progress and
 * done. Every event passes through events(), which yields nothing once running is false, and a new
 * start binds sockets again only after stop.
 */
package com.tencent.qlink.external;

import android.content.Context;

import com.tencent.qlink.core.QlinkNetworkUtil;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transport: a UDP command socket on the command port, a small HTTP file server on the web
 * port, and an HTTP client that fetches files. Both sockets bind the address named by the system
 * property "qlink.bind.address"; unset, it is "qlink.self.address" when that is set, else all
 * interfaces. An ip is an int with the first octet in the lowest byte, as
 * QlinkNetworkUtil.intToIp reads it. Events go to the QlinkJniNotifier given to start, and stop
 * when stop() runs. Done callbacks carry error 0 on success, 1 for a network or HTTP failure, 2
 * for an md5 mismatch, 3 for a write failure and 4 when the disk is full.
 */
public class QlinkJniProxy {
    private static final String TAG = "QlinkJniProxy";

    private static final int ERR_NETWORK = 1;
    private static final int ERR_MD5 = 2;
    private static final int ERR_WRITE = 3;
    private static final int ERR_NO_SPACE = 4;

    /**
     * A datagram is the magic, the command, the sender's cookie and the target uin, then the body.
     */
    private static final short MAGIC = 0x514c;
    /**
     * 20 bytes, written and read big-endian by ByteBuffer; a received datagram shorter than this
     * is ignored.
     */
    private static final int HEADER_LEN = 2 + 2 + 8 + 8;

    /**
     * How long a web request waits for acceptFile or refuseFile, and how long a fetch waits for
     * data.
     */
    private static final int WAIT_MS = 60 * 1000;
    /**
     * Progress events come at least this far apart, except that the event for the final byte is
     * not held back.
     */
    private static final int PROGRESS_INTERVAL_MS = 200;

    /**
     * Static, so ids stay distinct across instances and across stop and start; the first id is 1.
     */
    private static final AtomicLong nextRequestId = new AtomicLong(1);

    /**
     * Read by worker threads through events(), hence volatile.
     */
    private volatile QlinkJniNotifier notifier;
    private volatile boolean running = false;
    /**
     * Used by sendData when its port is 0.
     */
    private short cmdPort;
    private DatagramSocket cmdSocket;
    private ServerSocket webSocket;
    private Thread cmdThread;
    private Thread webThread;
    /**
     * Web requests waiting for a decision. acceptFile, refuseFile and a timed-out wait each remove
     * their entry, so only one of them decides; stop releases what is left.
     */
    private final Map<Long, PendingRequest> pendingRequests = new ConcurrentHashMap<Long, PendingRequest>();
    /**
     * Connections and fetches in flight, closed by stop().
     */
    private final Set<Closeable> openChannels = Collections.newSetFromMap(new ConcurrentHashMap<Closeable, Boolean>());

    /**
     * path and taskId are written before countDown and read after await, and the latch makes those
     * writes visible to the waiting thread. path stays null on refusal, timeout or stop, which
     * serveRequest answers with 404.
     */
    private static class PendingRequest {
        final CountDownLatch decided = new CountDownLatch(1);
        String path;
        long taskId;
    }

    /**
     * The context is not kept; all state is set by start.
     */
    public QlinkJniProxy(Context context) {
    }

    /**
     * Binds the command socket and the web server and starts listening. A second start while
     * running only replaces the notifier. Returns false if a socket cannot be bound.
     */
    public synchronized boolean start(long selfUin, short cmdPort, short webPort, QlinkJniNotifier notifier) {
        // Set before the running check, so threads already running send later events to the new
        // notifier.
        this.notifier = notifier;
        if (running) {
            return true;
        }
        String address = System.getProperty("qlink.bind.address", System.getProperty("qlink.self.address", "0.0.0.0"));
        try {
            InetAddress bindAddress = InetAddress.getByName(address);
            // & 0xffff restores an unsigned port from the short: (short) -1 binds 65535.
            cmdSocket = new DatagramSocket(new InetSocketAddress(bindAddress, cmdPort & 0xffff));
            webSocket = new ServerSocket();
            // A server bound again soon after stop() must not be refused for connections
            // still closing.
            webSocket.setReuseAddress(true);
            webSocket.bind(new InetSocketAddress(bindAddress, webPort & 0xffff));
        } catch (IOException e) {
            // Whichever socket was made is closed and running stays false, so a later start
            // retries both binds.
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "start: bind " + address + " failed. " + e);
            closeQuietly(cmdSocket);
            closeQuietly(webSocket);
            cmdSocket = null;
            webSocket = null;
            return false;
        }
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "start: uin[" + selfUin + "] bound " + address
            + " cmdPort[" + (cmdPort & 0xffff) + "] webPort[" + (webPort & 0xffff) + "]");
        this.cmdPort = cmdPort;
        running = true;
        // Each loop gets its own socket reference, so stop setting the field to null does not
        // affect a loop that is still finishing.
        final DatagramSocket commands = cmdSocket;
        cmdThread = startThread("QlinkCmdReceiver", new Runnable() {
            @Override
            public void run() {
                receiveCommands(commands);
            }
        });
        final ServerSocket server = webSocket;
        webThread = startThread("QlinkWebServer", new Runnable() {
            @Override
            public void run() {
                acceptRequests(server);
            }
        });
        // Reported synchronously, after both threads start and while the lock is held.
        notifier.onWebServerStarted(webPort);
        return true;
    }

    /**
     * Closes both sockets and every transfer in flight; no event follows.
     */
    public synchronized void stop() {
        // Cleared first, so events() yields null from here and a thread still finishing raises no
        // event.
        running = false;
        closeQuietly(cmdSocket);
        closeQuietly(webSocket);
        // A socket closed while its thread waits in receive or accept stays bound until that
        // thread leaves it, and the next start (the hand-off to a new processor) binds the same ports.
        join(cmdThread);
        join(webThread);
        cmdSocket = null;
        webSocket = null;
        // countDown must come before clear. A serveRequest whose timed-out remove finds its entry
        // already gone waits on the latch without a limit, and this releases it; with path null or
        // running false it then answers 404.
        for (PendingRequest request : pendingRequests.values()) {
            request.decided.countDown();
        }
        pendingRequests.clear();
        // Closing web-request sockets and disconnecting fetch connections makes their blocked
        // reads and writes fail, which ends those threads.
        for (Closeable channel : openChannels) {
            closeQuietly(channel);
        }
        openChannels.clear();
    }

    /**
     * Sends one datagram to toIp:toPort (port 0 is the command port given to start) and reports
     * onSendData(sent, seq).
     */
    public boolean sendData(int toIp, short toPort, long to, char cmd, byte[] body, long cookie, int seq) {
        // Read once, since stop may clear the field while this runs.
        DatagramSocket socket = cmdSocket;
        boolean sent = false;
        if (running && socket != null) {
            int bodyLen = body == null ? 0 : body.length;
            // A body of 10 bytes gives a 30-byte datagram; a null body sends the header alone.
            ByteBuffer packet = ByteBuffer.allocate(HEADER_LEN + bodyLen);
            packet.putShort(MAGIC).putChar(cmd).putLong(cookie).putLong(to);
            if (body != null) {
                packet.put(body);
            }
            int port = (toPort == 0 ? cmdPort : toPort) & 0xffff;
            try {
                // After the puts, position() is the datagram length, so exactly the written bytes
                // are sent.
                socket.send(new DatagramPacket(packet.array(), packet.position(), InetAddress.getByName(QlinkNetworkUtil.intToIp(toIp)), port));
                sent = true;
            } catch (IOException e) {
                QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "sendData seq[" + seq + "] failed. " + e);
            }
        }
        // Reported on the caller's thread for a failed send too, but not once stopped.
        QlinkJniNotifier events = events();
        if (events != null) {
            events.onSendData(sent, seq);
        }
        return sent;
    }

    /**
     * Fetches url into savePath on a worker thread, checking the content against md5 (hex) when
     * one is given.
     */
    public boolean recvFile(String url, String savePath, String md5, long taskId, long cookie) {
        return fetch(url, savePath, md5, taskId);
    }

    /**
     * Like recvFile, but the md5 is not checked: the avatar caller passes the md5 of the path, not
     * of the content.
     */
    public boolean fetchPortrait(String url, String savePath, String md5, long taskId, long cookie) {
        return fetch(url, savePath, null, taskId);
    }

    /**
     * Answers the waiting web request with the file at path. Returns false, and the request is
     * answered 404, when the request is gone or the file cannot be read.
     */
    public boolean acceptFile(long requestId, long taskId, String path, long cookie) {
        // Removed before anything else, so a second answer for the same id, or one after a
        // timeout, returns false.
        PendingRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            return false;
        }
        // An unreadable path still releases the request, with path null, so the peer gets 404 at
        // once rather than after the wait.
        boolean readable = path != null && new File(path).isFile() && new File(path).canRead();
        if (readable) {
            request.path = path;
            request.taskId = taskId;
        }
        request.decided.countDown();
        return readable;
    }

    /**
     * Answers the waiting web request with 404.
     */
    public boolean refuseFile(long requestId, long taskId, String reason) {
        PendingRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            return false;
        }
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "refuseFile requestId[" + requestId + "] " + reason);
        request.decided.countDown();
        return true;
    }

    private QlinkJniNotifier events() {
        return running ? notifier : null;
    }

    private void receiveCommands(DatagramSocket socket) {
        // Large enough for any UDP payload; reused because each body is copied out before the next
        // receive.
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // Throws once stop closes the socket, which ends the loop and the thread.
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            if (packet.getLength() < HEADER_LEN) {
                continue;
            }
            ByteBuffer data = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
            if (data.getShort() != MAGIC) {
                continue;
            }
            // getChar yields the command as unsigned, 0 to 65535.
            int cmd = data.getChar();
            long cookie = data.getLong();
            // Skips the 8-byte target uin to reach the body.
            data.getLong();
            byte[] body = new byte[data.remaining()];
            data.get(body);
            QlinkJniNotifier events = events();
            if (events != null) {
                // The port is narrowed to short: 40000 arrives as -25536 and reads back as 40000
                // after & 0xffff.
                events.onRecvCmdData(addressToInt(packet.getAddress()), (short) packet.getPort(), cmd, body, cookie);
            }
        }
    }

    private void acceptRequests(ServerSocket server) {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            // Registered before the thread starts, so stop can close it even before serving
            // begins.
            openChannels.add(socket);
            startThread("QlinkWebRequest", new Runnable() {
                @Override
                public void run() {
                    try {
                        serveRequest(socket);
                    } catch (IOException e) {
                        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "web request failed. " + e);
                    } finally {
                        openChannels.remove(socket);
                        closeQuietly(socket);
                    }
                }
            });
        }
    }

    /**
     * Reads a GET, hands its "/?..." target to the notifier and waits for acceptFile or refuseFile.
     */
    private void serveRequest(Socket socket) throws IOException {
        // Covers reading the request; a client that sends nothing fails after 60 seconds.
        socket.setSoTimeout(WAIT_MS);
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        String header = requestLine;
        // Headers are read and discarded up to the blank line or end of stream.
        while (header != null && header.length() > 0) {
            header = readLine(in);
        }
        // For "GET /?a=1 HTTP/1.1", parts[1] is "/?a=1", which is decoded before the notifier sees
        // it.
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        QlinkJniNotifier events = events();
        if (parts.length < 2 || !"GET".equals(parts[0]) || events == null) {
            answerNotFound(socket);
            return;
        }

        long requestId = nextRequestId.getAndIncrement();
        PendingRequest request = new PendingRequest();
        // Registered before onFileRequest, so an acceptFile that arrives at once finds the entry.
        pendingRequests.put(requestId, request);
        events.onFileRequest(addressToInt(socket.getInetAddress()), socket.getPort(), decodeTarget(parts[1]), requestId);
        try {
            // A timed-out wait that finds its entry already removed means acceptFile, refuseFile
            // or stop has decided, so it waits for that countDown to read the answer.
            if (!request.decided.await(WAIT_MS, TimeUnit.MILLISECONDS)
                && pendingRequests.remove(requestId) == null) {
                // Decided just as the wait ran out.
                request.decided.await();
            }
        } catch (InterruptedException e) {
            pendingRequests.remove(requestId);
        }
        // A request decided while stop runs is answered 404, not served.
        if (request.path == null || !running) {
            answerNotFound(socket);
            return;
        }
        sendFile(socket, request.path, request.taskId);
    }

    private void sendFile(Socket socket, String path, long taskId) {
        // The length is taken once; at most this many bytes are sent, and a file that shrinks ends
        // the loop early with success false.
        long total = new File(path).length();
        long sent = 0;
        long begin = System.currentTimeMillis();
        long lastReport = begin;
        boolean success = false;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + total
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] buffer = new byte[64 * 1024];
            int n;
            while (sent < total && (n = in.read(buffer, 0, (int) Math.min(buffer.length, total - sent))) > 0) {
                out.write(buffer, 0, n);
                sent += n;
                long now = System.currentTimeMillis();
                QlinkJniNotifier events = events();
                // For a 1 MB file read in 64 KB chunks, progress comes when 200 ms or more have
                // passed and once more at the 16th chunk.
                if (events != null && (now - lastReport >= PROGRESS_INTERVAL_MS || sent == total)) {
                    lastReport = now;
                    events.onSendProgress(path, sent, total, 0, 0, speed(sent, begin), 0, taskId);
                }
            }
            out.flush();
            success = sent == total;
        } catch (IOException e) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "send " + path + " failed. " + e);
        } finally {
            closeQuietly(in);
        }
        QlinkJniNotifier events = events();
        if (events != null) {
            // Any failure is reported as ERR_NETWORK, whatever its cause.
            events.onSendDone(success, success ? 0 : ERR_NETWORK, path, speed(sent, begin), 0, taskId);
        }
    }

    private static void answerNotFound(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private boolean fetch(final String url, final String savePath, final String md5, final long taskId) {
        // false here is the only synchronous failure; once the thread starts, the result arrives
        // as onRecvDone.
        if (!running || url == null || savePath == null) {
            return false;
        }
        final URL target;
        try {
            // Percent-encoded first; a malformed URL throws MalformedURLException, which is an
            // IOException.
            target = new URL(encodeTarget(url));
        } catch (IOException e) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "fetch: bad url " + url);
            return false;
        }
        startThread("QlinkFetch", new Runnable() {
            @Override
            public void run() {
                download(target, url, savePath, md5, taskId);
            }
        });
        return true;
    }

    private void download(URL target, String url, String savePath, String md5, long taskId) {
        long received = 0;
        long begin = System.currentTimeMillis();
        int error = 0;
        final HttpURLConnection connection;
        try {
            // Proxy.NO_PROXY makes the connection go straight to the peer's address, ignoring any
            // system proxy.
            connection = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
        } catch (IOException e) {
            finishDownload(false, ERR_NETWORK, url, savePath, 0, begin, taskId);
            return;
        }
        // Wrapped so stop can disconnect a fetch that is blocked on the network.
        Closeable channel = new Closeable() {
            @Override
            public void close() {
                connection.disconnect();
            }
        };
        openChannels.add(channel);
        OutputStream out = null;
        InputStream in = null;
        try {
            connection.setConnectTimeout(WAIT_MS);
            connection.setReadTimeout(WAIT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERR_NETWORK;
                // Each return inside the try still runs the finally below, so onRecvDone is raised
                // exactly once with the error set here.
                return;
            }
            // -1 when the response has no length: the space check and progress are then skipped,
            // and so is the length check at the end.
            long total = connection.getContentLengthLong();
            File file = new File(savePath).getAbsoluteFile();
            File dir = file.getParentFile();
            if (dir != null) {
                // The result of mkdirs is not read; isDirectory decides whether free space is
                // checked.
                dir.mkdirs();
                if (dir.isDirectory() && total > dir.getUsableSpace()) {
                    error = ERR_NO_SPACE;
                    return;
                }
            }
            QlinkJniNotifier events = events();
            if (events != null) {
                // Raised before the file is opened, so a write failure can follow a start event.
                events.onRecvStart(url, total, 0, taskId);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = connection.getInputStream();
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                error = ERR_WRITE;
                return;
            }
            byte[] buffer = new byte[64 * 1024];
            long lastReport = begin;
            int n;
            while ((n = in.read(buffer)) > 0) {
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    // A write error whose message contains "No space left" becomes ERR_NO_SPACE;
                    // any other becomes ERR_WRITE.
                    error = isNoSpace(e) ? ERR_NO_SPACE : ERR_WRITE;
                    return;
                }
                // Hashed only after the write succeeds, so the digest covers exactly the bytes on
                // disk.
                digest.update(buffer, 0, n);
                received += n;
                long now = System.currentTimeMillis();
                events = events();
                if (events != null && total > 0 && (now - lastReport >= PROGRESS_INTERVAL_MS || received == total)) {
                    lastReport = now;
                    events.onRecvProgress(url, received, total, 0, 0, speed(received, begin), 0, taskId);
                }
            }
            try {
                // Closed here so a failure while flushing on close counts as a write error; the
                // second close in finally has no further effect.
                out.close();
            } catch (IOException e) {
                error = isNoSpace(e) ? ERR_NO_SPACE : ERR_WRITE;
                return;
            }
            // Length is checked before md5: total 1000 with 800 received gives ERR_NETWORK even if
            // an md5 was given.
            if (total >= 0 && received != total) {
                error = ERR_NETWORK;
            } else if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(QlinkUtil.bytesToHex(digest.digest()))) {
                QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "fetch " + url + ": md5 mismatch");
                error = ERR_MD5;
            }
        } catch (IOException e) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "fetch " + url + " failed. " + e);
            error = ERR_NETWORK;
        } catch (NoSuchAlgorithmException e) {
            error = ERR_MD5;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            openChannels.remove(channel);
            connection.disconnect();
            // Runs on every path after openConnection, success included, with error 0 meaning
            // success.
            finishDownload(error == 0, error, url, savePath, received, begin, taskId);
        }
    }

    private void finishDownload(boolean success, int error, String url, String savePath, long received,
        long begin, long taskId) {
        QlinkJniNotifier events = events();
        if (events != null) {
            events.onRecvDone(success, error, url, savePath, speed(received, begin), 0, taskId);
        }
    }

    private static boolean isNoSpace(IOException e) {
        return e.getMessage() != null && e.getMessage().contains("No space left");
    }

    /**
     * Bytes per second since begin.
     */
    private static int speed(long bytes, long begin) {
        // At least 1 ms avoids division by zero; 1,048,576 bytes in 2000 ms gives 524288.
        long ms = Math.max(1, System.currentTimeMillis() - begin);
        return (int) Math.min(Integer.MAX_VALUE, bytes * 1000 / ms);
    }

    /**
     * Percent-encodes what may not stand in a request line (a Base64 query may end in a line
     * break); the server decodes it back, so the notifier sees the url as the caller built it.
     */
    private static String encodeTarget(String url) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            // Keeps printable ASCII other than the listed characters; a space becomes %20, a line
            // break %0a, and '%' becomes %25 so decoding restores it. Each byte of a non-ASCII
            // UTF-8 sequence is encoded separately.
            if (c > 0x20 && c < 0x7f && "\"#%<>\\^`{|}".indexOf(c) < 0) {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
            }
        }
        return encoded.toString();
    }

    private static String decodeTarget(String target) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            // Needs two hex digits after '%'; a lone '%' or '%zz' is kept as written.
            if (c == '%' && i + 2 < target.length() && Character.digit(target.charAt(i + 1), 16) >= 0
                && Character.digit(target.charAt(i + 2), 16) >= 0) {
                decoded.write(Character.digit(target.charAt(i + 1), 16) * 16 + Character.digit(target.charAt(i + 2), 16));
                i += 2;
            } else {
                // Each other char is written as one byte, which holds because readLine built the
                // line from ISO-8859-1, one char per byte.
                decoded.write(c);
            }
        }
        return new String(decoded.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte, drops CR, and keeps at most 8192 bytes while still consuming the
        // rest of the line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r' && line.size() < 8192) {
                line.write(c);
            }
        }
        // null only at end of stream with nothing read; an empty line returns an empty string.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static int addressToInt(InetAddress address) {
        byte[] b = address.getAddress();
        // An address that is not IPv4 is reported as 0.
        if (b.length != 4) {
            return 0;
        }
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private static Thread startThread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        // Daemon, so these threads do not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void join(Thread thread) {
        // A thread never joins itself, and each wait is capped at 1 second so stop cannot hang on
        // a stuck thread.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
