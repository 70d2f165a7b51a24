/*
 * Checks that QlinkLogicEngine's notify… calls, made on a worker thread, are posted to the main
 * looper and reach the matching QlinkLogicEngineListenser methods in notify order.
 */
package com.tencent.qlink.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.qlink.core.QlinkMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QlinkLogicEngineListenserTest {

    /** Each engine event reaches the listener's method of its code, on the main looper. */
    @Test
    public void engineEventsReachListenerOnMainLooper() throws Exception {
        final List<String> seen = new ArrayList<>();
        QlinkLogicEngine engine = new QlinkLogicEngine(null);
        engine.addObserver(new QlinkLogicEngineListenser() {
            @Override
            public void onUserCome(Set<Long> uins) {
                seen.add("come " + uins);
            }

            @Override
            public void onConnectedSuccess() {
                seen.add("connected");
            }

            @Override
            public void onConnectedFailed(int errorCode) {
                seen.add("failed " + errorCode);
            }

            @Override
            public void onDisConnected(long peerUin) {
                seen.add("gone " + peerUin);
            }

            @Override
            public void onMessageStoreChanged(boolean received, ArrayList<QlinkMessage> messages) {
                seen.add("messages " + received + " " + messages.size());
            }
        });
        // The notifications run on their own thread, so the test can show that none of them is
        // delivered on the calling thread.
        Thread engineThread = new Thread(() -> {
            engine.notifyDiscovered(Set.of(10002L));
            engine.notifyConnectAccepted(10002L);
            engine.notifyConnectedSuccess();
            engine.notifyConnectedFailed(3);
            engine.notifyDisconnected(10002L);
            engine.notifyMessages(true, new ArrayList<>(List.of(new QlinkMessage(1, 10002, null, 10001))));
        });
        engineThread.start();
        // join waits up to 10 s. seen must still be empty because delivery waits for the main
        // looper, which Robolectric runs only when it is idled.
        engineThread.join(10000);
        assertTrue(seen.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // notifyConnectAccepted and notifyConnectedSuccess both reach onConnectedSuccess, so
        // "connected" appears twice.
        assertEquals(List.of("come [10002]", "connected", "connected", "failed 3", "gone 10002", "messages true 1"), seen);
    }
}
