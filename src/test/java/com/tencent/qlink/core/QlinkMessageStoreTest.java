/*
 * Tests QlinkMessageStore's bookkeeping of file messages. It covers each file's end state, the
 * pending and completed counts, the loop progress, and progress for zero-size files fed through
 * the receiver and sender. Each test gives QlinkProxyForQQ the application context before building
 * a store.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;

import com.tencent.qlink.service.QlinkProxyForQQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QlinkMessageStoreTest {

    /**
     * Builds one file message for the given session id and size, with 10002 and 10001 as its two
     * uins.
     */
    private static QlinkMessage file(long sessionId, long size) {
        QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
        info.setSendSize(size);
        return new QlinkMessage(sessionId, 10002L, info, 10001L);
    }

    /**
     * Each file ends once (103 done, 116/122/123 failed); the pending count that tells the screens
     * "all done" falls with each end, the completed count with each 103, and a stop ends the open
     * files at once.
     */
    @Test
    public void fileEndsDrivePendingAndCompletedCounts() {
        QlinkProxyForQQ.getInstance().setContext(RuntimeEnvironment.getApplication());
        List<List<Object>> calls = new ArrayList<>();
        QlinkMessageStore store = new QlinkMessageStore(QlinkProcessorRecorder.record(calls, 10001L));
        store.addMessages(new ArrayList<>(List.of(file(1, 100), file(2, 300), file(3, 600))));
        // All three files start pending, and listing them reports onFilesListed with true first.
        assertEquals(3, store.getPendingCount());
        assertEquals(List.of("onFilesListed", true), calls.get(0).subList(0, 2));

        // Session 1 ends with 103, so the later 122 for it is ignored and its state stays 103.
        // Session 2 gets 111, which is not an end code: its state changes but it stays pending.
        // That leaves pending 2 (sessions 2 and 3) and completed 1.
        store.onTransferEnd(1, 103);
        store.onTransferEnd(1, 122);
        store.onTransferEnd(2, 111);
        assertEquals(103, store.getMessage(1).getState());
        assertEquals(111, store.getMessage(2).getState());
        assertEquals(2, store.getPendingCount());
        assertEquals(1, store.getCompletedCount());
        // The files total 100 + 300 + 600 = 1000 bytes; with a sum size of 100 the loop progress
        // reads 10.
        store.setSumSize(100);
        assertEquals(10, store.getLoopProgress());

        // A stop ends every open file with 122 at once. Session 1 keeps 103, so completed stays 1,
        // pending falls to 0 and progress reads 100.
        store.updateAllStatus(122);
        assertEquals(List.of(103, 122, 122), List.of(store.getMessage(1).getState(), store.getMessage(2).getState(),
                store.getMessage(3).getState()));
        assertEquals(0, store.getPendingCount());
        assertEquals(1, store.getCompletedCount());
        assertEquals(100, store.getLoopProgress());
        // Arrays.asList is used because List.of rejects the null that the final onFilesListed call
        // carries.
        assertEquals(Arrays.asList("onFilesListed", false, null), calls.get(calls.size() - 1));
    }

    /** Progress of an empty file reads 0 on both sides instead of failing the transfer's callback. */
    @Test
    public void emptyFileProgressIsZero() {
        QlinkProxyForQQ.getInstance().setContext(RuntimeEnvironment.getApplication());
        QlinkLogicProcessor processor = QlinkProcessorRecorder.record(new ArrayList<>(), 10001L);
        QlinkMessageStore store = new QlinkMessageStore(processor);
        // Two zero-size files; progress with done and total both 0 must not break the callbacks.
        store.addMessages(new ArrayList<>(List.of(file(1, 0), file(2, 0))));
        // The receiver and sender share the processor and store, and their other constructor
        // arguments are null. The last argument, 1 and 2, matches the session ids whose progress
        // is read back.
        new QlinkMessageReceiver(processor, store, null).onRecvProgress("http://peer/", 0, 0, 0, 0, 0, 0, 1);
        new QlinkMessageSender(processor, store, null, null).onSendProgress("/tmp/empty", 0, 0, 0, 0, 0, 0, 2);
        assertEquals(List.of(0, 0), List.of(store.getMessage(1).getProgress(), store.getMessage(2).getProgress()));
    }
}
