/*
 * Round-trip tests of QlinkProtocolProcessor. A sender builds commands and hands them to a
 * QlinkJniProxy whose sendData is overridden to capture each command, body and cookie in wire
 * instead of sending. receive then feeds every captured packet, in order, to a fresh receiver's
 * onC2cData as if it came from SENDER_IP port 9000. The receiver's recording processor shows which
 * callback each command reached and with which fields. Both sides share the one transport, so
 * receive is called only after all of a test's sends.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;

import com.tencent.qlink.external.QlinkJniProxy;

import cooperation.qlink.QlinkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands built by one side's QlinkProtocolProcessor, with the bytes its channel hands the
 * transport, are parsed by the other side's into the processor callback for them.
 */
@RunWith(RobolectricTestRunner.class)
public class QlinkProtocolProcessorTest {

    /** Addresses as the transport gives them, the first octet in the lowest byte. */
    private static final int SENDER_IP = 0x0100007f;
    /**
     * In that order this is 127.0.0.2. It is only a destination, since the overridden sendData
     * ignores toIp.
     */
    private static final int RECEIVER_IP = 0x0200007f;

    /**
     * Each entry is {command as int, body bytes, cookie}. Address, port, uin and seq are dropped,
     * so only what travels in the command and its body is checked.
     */
    private final List<Object[]> wire = new ArrayList<>();
    private final QlinkJniProxy transport = new QlinkJniProxy(null) {
        @Override
        public boolean sendData(int toIp, short toPort, long to, char cmd, byte[] body, long cookie, int seq) {
            // cmd is a char on the transport; casting it to int lets the tests compare it with int
            // hex literals.
            wire.add(new Object[] {(int) cmd, body, cookie});
            return true;
        }
    };

    /** The sender, account 10001. */
    private QlinkProtocolProcessor sender() {
        QlinkProtocolProcessor sender = new QlinkProtocolProcessor(
                QlinkProcessorRecorder.record(new ArrayList<>(), 10001L), transport);
        sender.start();
        return sender;
    }

    /** Hands what was sent to the receiver, account 10002, and returns its processor's callbacks. */
    private List<List<Object>> receive(Integer... cmds) {
        List<List<Object>> calls = new ArrayList<>();
        QlinkProtocolProcessor receiver = new QlinkProtocolProcessor(QlinkProcessorRecorder.record(calls, 10002L), transport);
        receiver.start();
        List<Integer> sent = new ArrayList<>();
        for (Object[] packet : wire) {
            sent.add((Integer) packet[0]);
            // The peer uin 10001 in the callbacks is not passed here, so it must come from the
            // body the sender built.
            receiver.onC2cData(SENDER_IP, (short) 9000, (Integer) packet[0], (byte[]) packet[1], (Long) packet[2]);
        }
        // After delivery, the wire must have held exactly cmds, in this order.
        assertEquals(List.of(cmds), sent);
        return calls;
    }

    /**
     * Connect request 0x113 reaches the receiver's accept handler and its reply 0x114 the
     * sender's; then the file list 0x107, the per-file result 0x108 and the exit 0x111.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void commandsReachPeerHandlersWithTheirFields() {
        QlinkProtocolProcessor sender = sender();
        // Each send uses its own cookie, 77 to 80, so every callback can be matched to its send.
        sender.sendConnectContactInfo(RECEIVER_IP, (short) 0, 10002L, "Me", 1, (short) 9001, 1234, 77L);
        sender.sendConnectContactInfoRsp(RECEIVER_IP, (short) 0, 10002L, "Me", 2, (short) 9001, 1234, 78L);
        QlinkMessage.NBFileSendInfo file = new QlinkMessage.NBFileSendInfo();
        file.setFileId(5L);
        file.setSendName("a.txt");
        file.setSendSize(3L);
        file.setSendMd5("md5");
        file.setUrl("http://127.0.0.1:9001/?a");
        file.setThumbMd5("thumbmd5");
        file.setThumbUrl("http://127.0.0.1:9001/?a#t=thumb");
        // All seven fields set above must survive encoding and parsing.
        sender.sendNBFileSend(RECEIVER_IP, (short) 0, 10002L, new ArrayList<>(List.of(file)), null);
        sender.sendFileSyncCmd(RECEIVER_IP, (short) 0, 10002L, 5L, 1, 0, 79L);
        sender.sendExitCmd(RECEIVER_IP, (short) 0, 2, 80L);

        List<List<Object>> calls = receive(0x113, 0x114, 0x107, 0x108, 0x111);
        // The callback reports the sender's uin 10001 rather than the addressee 10002, and the
        // source port 9000 rather than the 0 given to the send. The 1 passed after the nick
        // arrives before it.
        assertEquals(List.of("onRecvConnectContactInfo", SENDER_IP, (short) 9000, 10001L, 1, "Me", (short) 9001, 1234, 77L),
                calls.get(0));
        assertEquals(List.of("onRecvConnectContactInfoRsp", SENDER_IP, (short) 9000, 10001L, 2, "Me", (short) 9001,
                1234, 78L), calls.get(1));
        // The first four entries are checked directly; the fifth is the parsed file list.
        assertEquals(List.of("onRecvFileList", SENDER_IP, (short) 9000, 10001L), calls.get(2).subList(0, 4));
        QlinkMessage.NBFileSendInfo got = ((List<QlinkMessage.NBFileSendInfo>) calls.get(2).get(4)).get(0);
        assertEquals(List.of(5L, "a.txt", 3L, "md5", "http://127.0.0.1:9001/?a", "thumbmd5",
                "http://127.0.0.1:9001/?a#t=thumb"), List.of(got.getFileId(), got.getSendName(), got.getSendSize(),
                got.getSendMd5(), got.getUrl(), got.getThumbMd5(), got.getThumbUrl()));
        assertEquals(List.of("onRecvFileSync", SENDER_IP, (short) 9000, 10001L, 5L, 1, 0), calls.get(3));
        assertEquals(List.of("onRecvExitCmd", SENDER_IP, (short) 9000, 10001L, 2), calls.get(4));
        assertEquals(5, calls.size());
    }

    /**
     * The transfer request 0x105 to an auto-discovered receiver carries the text of the sender's
     * QR code (QlinkSendDefaultActivity's urlData); the receiver takes the new pair key from it.
     */
    @Test
    public void transferRequestCarriesPairKeyOfQrCode() {
        // The account and nick in the QR text are encoded with QlinkHelper as the receiver
        // expects, and k=1234 is the pair key it must extract.
        sender().sendDisposeUserCmd(RECEIVER_IP, (short) 0, 10002L, "qqf2f://qf/?i=x&u=" + QlinkHelper.encodeAccount("10001")
                + "&n=" + QlinkHelper.encodeNick("Me") + "&o=2&k=1234&p=QQ_Pi_1", 81L);

        List<Object> call = receive(0x105).get(0);
        assertEquals(List.of("onRecvDisposeUserCmd", SENDER_IP, (short) 9000, 10001L), call.subList(0, 4));
        // Entries 4 to 6 are not checked; entries 7 and 8 must be the key 1234 from the QR text
        // and the cookie 81.
        assertEquals(List.of(1234, 81L), call.subList(7, 9));
    }

    /** A body that doesn't parse, or lacks what its command needs, is dropped without a callback. */
    @Test
    public void malformedCommandsAreDropped() {
        // A valid exit command goes first, so getting exactly one callback shows the later packets
        // were dropped, not that delivery failed altogether.
        sender().sendExitCmd(RECEIVER_IP, (short) 0, 1, 82L);
        // Two bytes that do not parse as a body.
        wire.add(new Object[] {0x113, new byte[] {(byte) 0xff, 0x01}, 83L});
        // The exit body is well formed but lacks what a file list needs, and 0x199 reuses it under
        // a command code these tests give no meaning.
        wire.add(new Object[] {0x107, wire.get(0)[1], 84L});
        wire.add(new Object[] {0x199, wire.get(0)[1], 85L});

        // All four packets are delivered, but only the exit command yields a callback.
        assertEquals(1, receive(0x111, 0x113, 0x107, 0x199).size());
    }
}
