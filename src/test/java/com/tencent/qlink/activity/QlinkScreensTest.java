package com.tencent.qlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qlink.R;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;
import com.tencent.qlink.QlinkTestHost;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The screens as the host opens them: QlinkProxyActivity with the host's "string_bundle", then
 * each page the one before starts.
 */
@RunWith(RobolectricTestRunner.class)
public class QlinkScreensTest {

    private QlinkAppInterface runtime;

    @Before
    public void startRuntime() {
        runtime = QlinkTestHost.start();
    }

    /** Ends the work the pages started, and waits for the engine to finish stopping. */
    @After
    public void stopWork() throws InterruptedException {
        runtime.getLoyalObs().stopWork();
        CountDownLatch stopped = new CountDownLatch(1);
        QlinkLogicEngine.postTask(stopped::countDown);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
    }

    /** Opens QlinkProxyActivity for the entry and returns the page it started. */
    private Intent proxy(int from, String... files) {
        Bundle bundle = new Bundle();
        bundle.putInt("string_from", from);
        bundle.putString("_SELF_NICK_", "Me");
        if (files.length > 0) {
            bundle.putStringArrayList("string_filepaths", new ArrayList<>(Arrays.asList(files)));
        }
        Activity proxy = Robolectric.buildActivity(QlinkProxyActivity.class, new Intent(
                BaseApplication.getContext(), QlinkProxyActivity.class).putExtra("string_bundle", bundle)).setup().get();
        assertTrue(proxy.isFinishing());
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertNull(shadowOf(proxy).getNextStartedActivity());
        return next;
    }

    private static <T extends Activity> T open(Class<T> page, Intent intent) {
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** A plain start opens the home page with its send and receive tiles. */
    @Test
    public void startOpensHomePage() {
        Activity home = open(QlinkDefaultActivity.class, proxy(0));
        assertTrue(home.findViewById(R.id.file_send_layout).isShown());
        assertTrue(home.findViewById(R.id.file_recv_layout).isShown());
    }

    /** A share entry with two files opens the send page, whose QR code carries this account and the pairing. */
    @Test
    public void shareEntryOpensSendPageWithPairingQrCode() throws Exception {
        File a = File.createTempFile("one", ".txt");
        File b = File.createTempFile("two", ".jpg");
        Intent intent = proxy(7, a.getPath(), b.getPath());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), intent.getStringArrayListExtra("string_filepaths"));
        Activity send = open(QlinkSendDefaultActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        ImageView qr = send.findViewById(2131304730);
        assertTrue(qr.isShown());
        assertEquals(600, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        // Robolectric's legacy graphics don't draw the scaled code into that bitmap, so the text the
        // page drew is decoded from the code matrix it drew it from.
        Field url = QlinkSendDefaultActivity.class.getDeclaredField("urlData");
        Method matrix = QlinkSendDefaultActivity.class.getDeclaredMethod("createQrMatrix", String.class, int.class);
        url.setAccessible(true);
        matrix.setAccessible(true);
        String text = new Decoder().decode((BitMatrix) matrix.invoke(send, url.get(send), -1)).getText();
        QlinkHelper.QRScanInfo info = QlinkHelper.parseQRScanInfo(text);
        assertEquals("10001", info.peerUin);
        assertEquals("Me", info.peerNick);
        assertEquals("2", info.deviceType);
        assertTrue(info.ssid, info.ssid.matches("QQ_.*_" + QlinkUtil.encodeId(10001)));
        assertTrue(info.pairKey.matches("\\d+"));
        assertEquals(1, runtime.getLoyalObs().getWorkState().mMode);
    }

    /** The home page's receive tile opens the receive page. */
    private QlinkRecvDefaultActivity openReceivePage() {
        Activity home = open(QlinkDefaultActivity.class, proxy(0));
        home.findViewById(R.id.file_recv_layout).performClick();
        return open(QlinkRecvDefaultActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** A code scanned on the receive page starts receiving from its sender. */
    @Test
    public void scannedCodeOpensReceivePreparePageWithPeer() {
        QlinkRecvDefaultActivity recv = openReceivePage();
        String ssid = "QQ_Pi_" + QlinkUtil.encodeId(10002);
        recv.onScanSucceed("qqf2f://qf/?i=x&u=" + QlinkHelper.encodeAccount("10002") + "&n="
                + QlinkHelper.encodeNick("Peer") + "&o=2&k=1234&p=" + ssid);

        Intent prepare = shadowOf(recv).getNextStartedActivity();
        open(QlinkRecvPrepareActivity.class, prepare);
        assertEquals(ssid, prepare.getStringExtra("_SSID_"));
        assertEquals(1234, prepare.getIntExtra("_PAIR_KEY_", 0));
        QlAndQQInterface.WorkState receiving = runtime.getLoyalObs().getWorkState();
        assertEquals(Arrays.asList(2, "10002", "Peer"), Arrays.asList(receiving.mMode, receiving.mPeerUin, receiving.mPeerNick));
    }

    /** The engine's session error, peer leave and receive start show on the receive page's status line. */
    @Test
    public void receivePageShowsEngineSessionEvents() {
        TextView status = openReceivePage().findViewById(2131305133);
        QlinkLogicEngine engine = runtime.getLogicEngine();
        engine.notifyStatusChanged(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u8fde\u63a5\u5931\u8d25", status.getText().toString());
        engine.notifyProgress(10002L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u8fde\u63a5\u65ad\u5f00", status.getText().toString());
        engine.notifyScanFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u5f00\u59cb\u6536\u6587\u4ef6", status.getText().toString());
    }

    /** State 21 (sending, not yet connected) is cleared for the home page; 23 returns to the transfer. */
    @Test
    public void proxyRoutesByWorkState() {
        runtime.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 21, "10002", "Peer", 1, 0, false));
        assertEquals(QlinkDefaultActivity.class.getName(), proxy(0).getComponent().getClassName());
        assertEquals(1, runtime.getLoyalObs().getWorkState().mState);
        assertNull(runtime.getLoyalObs().getWorkState().mPeerUin);

        runtime.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 23, "10002", "Peer", 1, 2, false));
        Intent transfer = proxy(0);
        assertEquals(QlinkTransferActivity.class.getName(), transfer.getComponent().getClassName());
        assertEquals(1, transfer.getIntExtra("_MODE_", 0));
        assertEquals("10002", transfer.getStringExtra("_UIN_"));
    }
}
