/*
 * Robolectric tests of the plug-in's screens. Each test gets a fresh runtime from QlinkTestHost,
 * and stopWork ends the work afterwards. Pages are built one at a time instead of through a
 * running stack: proxy opens QlinkProxyActivity with a host bundle and returns the single intent
 * it started, and open checks that this intent names the expected class before building that page.
 * Tests then drive the page directly, through clicks, engine notifications, scanned text or
 * results. They check the next started intent, view text, or the runtime's work state.
 */
package com.tencent.qlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qlink.R;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;
import com.tencent.qlink.QlinkTestHost;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkTransferFilesAdapter;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.mobileqq.activity.AddFriendLogicActivity;
import com.tencent.mobileqq.filemanager.activity.FileBrowserActivity;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkAgentActivity;
import cooperation.qlink.QlinkHelper;
import cooperation.qlink.QlinkStandardDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The screens as the host opens them: QlinkProxyActivity with the host's "string_bundle", then
 * each page the one before starts.
 */
@RunWith(RobolectricTestRunner.class)
public class QlinkScreensTest {

    /**
     * Created fresh for each test by startRuntime and used by stopWork to end the work.
     */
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
        // The latch is counted down by a task on the engine's own queue. await fails the test if
        // that has not happened within 10 seconds, instead of hanging.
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
        // The proxy must finish itself at once and start exactly one page. The second
        // getNextStartedActivity returning null proves there was no other.
        assertTrue(proxy.isFinishing());
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertNull(shadowOf(proxy).getNextStartedActivity());
        return next;
    }

    private static <T extends Activity> T open(Class<T> page, Intent intent) {
        // Comparing names first gives a clear failure when routing chose another page, before the
        // wrong class is built with this intent.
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
        // Entry 7 with two files. The intent the proxy forwards must keep both paths in their
        // original order.
        Intent intent = proxy(7, a.getPath(), b.getPath());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), intent.getStringArrayListExtra("string_filepaths"));
        Activity send = open(QlinkSendDefaultActivity.class, intent);
        // Advances the main looper by 600 ms so work the page posted or delayed runs before the
        // checks.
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
        // createQrMatrix is invoked reflectively with the page's urlData and -1, and ZXing's
        // Decoder reads the text straight from the resulting matrix.
        String text = new Decoder().decode((BitMatrix) matrix.invoke(send, url.get(send), -1)).getText();
        QlinkHelper.QRScanInfo info = QlinkHelper.parseQRScanInfo(text);
        // The sender in the code is this test's account 10001, and the nick comes from the
        // bundle's _SELF_NICK_.
        assertEquals("10001", info.peerUin);
        assertEquals("Me", info.peerNick);
        assertEquals("2", info.deviceType);
        // The network name must end with the encoded form of 10001, and the pair key must be all
        // digits.
        assertTrue(info.ssid, info.ssid.matches("QQ_.*_" + QlinkUtil.encodeId(10001)));
        assertTrue(info.pairKey.matches("\\d+"));
        // Opening the send page puts the work state in mode 1. The receive test below expects mode
        // 2.
        assertEquals(1, runtime.getLoyalObs().getWorkState().mMode);
    }

    /** The home page's receive tile opens the receive page. */
    private QlinkRecvDefaultActivity openReceivePage() {
        Activity home = open(QlinkDefaultActivity.class, proxy(0));
        // The click only records a start request. The recorded intent is then built as its own
        // page.
        home.findViewById(R.id.file_recv_layout).performClick();
        return open(QlinkRecvDefaultActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** A code scanned on the receive page starts receiving from its sender. */
    @Test
    public void scannedCodeOpensReceivePreparePageWithPeer() {
        QlinkRecvDefaultActivity recv = openReceivePage();
        String ssid = "QQ_Pi_" + QlinkUtil.encodeId(10002);
        // The scanned text is built with the same encoders the parser pairs with: account 10002,
        // nick Peer, o=2, k=1234 and p set to the network name.
        recv.onScanSucceed("qqf2f://qf/?i=x&u=" + QlinkHelper.encodeAccount("10002") + "&n="
                + QlinkHelper.encodeNick("Peer") + "&o=2&k=1234&p=" + ssid);

        Intent prepare = shadowOf(recv).getNextStartedActivity();
        Activity preparePage = open(QlinkRecvPrepareActivity.class, prepare);
        // Idling runs posted work so the peer's nick is on screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Peer", ((TextView) preparePage.findViewById(R.id.prepare_peer_contact).findViewById(R.id.nick)).getText().toString());
        // p arrives unchanged as _SSID_, and k arrives as the int extra _PAIR_KEY_.
        assertEquals(ssid, prepare.getStringExtra("_SSID_"));
        assertEquals(1234, prepare.getIntExtra("_PAIR_KEY_", 0));
        QlAndQQInterface.WorkState receiving = runtime.getLoyalObs().getWorkState();
        // The work state switches to mode 2 with the scanned peer's account and nick.
        assertEquals(Arrays.asList(2, "10002", "Peer"), Arrays.asList(receiving.mMode, receiving.mPeerUin, receiving.mPeerNick));
    }

    /** The engine's session error, peer leave and receive start show on the receive page's status line. */
    @Test
    public void receivePageShowsEngineSessionEvents() {
        TextView status = openReceivePage().findViewById(2131305133);
        QlinkLogicEngine engine = runtime.getLogicEngine();
        // Idles after each notification so any update posted to the main thread has run before the
        // status text is read.
        engine.notifySessionError(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u8fde\u63a5\u5931\u8d25", status.getText().toString());
        engine.notifyPeerLeave(10002L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u8fde\u63a5\u65ad\u5f00", status.getText().toString());
        engine.notifyRecvStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u5f00\u59cb\u6536\u6587\u4ef6", status.getText().toString());
    }

    /** The transfer page of a share entry sending to 10002, as the host reopens it. */
    private QlinkTransferActivity openTransferPage() {
        // State 23, peer 10002, mode 1: with this state the proxy routes to the transfer page, as
        // proxyRoutesByWorkState checks.
        runtime.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 23, "10002", "Peer", 1, 0, false));
        return open(QlinkTransferActivity.class, proxy(0));
    }

    /**
     * Send again: the files picked in the host's file browser come back to the open transfer page
     * as entry 10; with no connection it sends them from the send page.
     */
    @Test
    public void sendAgainHandsPickedFilesBackToTransferPage() throws Exception {
        File picked = File.createTempFile("two", ".bin");
        QlinkTransferActivity transfer = openTransferPage();
        // Starts the file browser for a result from the transfer page. The browser is then built
        // from that recorded intent.
        QlinkUIUtil.openFileManager(runtime, transfer, "10002", 0, false, 0);
        // Set only around the browser's setup and cleared right after, so the preselection reaches
        // this browser and no later test.
        System.setProperty("qlink.select.files", picked.getPath());
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                shadowOf(transfer).getNextStartedActivityForResult().intent).setup().get();
        System.clearProperty("qlink.select.files");
        browser.findViewById(android.R.id.button1).performClick();
        // The confirm button ends the browser with result code 5.
        assertEquals(5, shadowOf(browser).getResultCode());

        // The browser passes the files on by starting the proxy, which must finish at once. Idling
        // then lets the transfer page react by starting the send page.
        assertTrue(Robolectric.buildActivity(QlinkProxyActivity.class, shadowOf(browser).getNextStartedActivity())
                .setup().get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(transfer).getNextStartedActivity();
        assertEquals(QlinkSendDefaultActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Arrays.asList(picked.getPath()), send.getStringArrayListExtra("string_filepaths"));
        // Entry 10 marks sending again, and the picked path is passed on unchanged.
        assertEquals(10, send.getIntExtra("string_from", 0));
    }

    /** A transferred file opens in the host's screen, whose send action opens the send page with it. */
    @Test
    public void transferredFileOpensInHostAndSendsOn() throws Exception {
        File received = File.createTempFile("one", ".txt");
        // A file record for session 77 from peer 10002 is inserted first, so the host screen can
        // find it by that session id. Idling lets the insert's posted work complete.
        QlinkProxyForQQ.getInstance().insertFMFile(new QlAndQQInterface.InsertFMFileInfo("10002", false, 77L, received.getPath(), null, 0));
        shadowOf(Looper.getMainLooper()).idle();
        QlinkTransferActivity transfer = openTransferPage();
        // As a click on its finished row does.
        Intent agent = new Intent(transfer, QlinkAgentActivity.class).putExtra("what", 1).putExtra("param.sessionid", 77L);
        // Recording the request with code 1000 on the transfer page lets receiveResult below
        // deliver the host's reply to it.
        transfer.startActivityForResult(agent, 1000);
        Activity host = Robolectric.buildActivity(QlinkAgentActivity.class, agent).setup().get();
        // button1 is the host screen's send action. Its result code and data are handed back by
        // hand, as follow does in QlinkStart.
        host.findViewById(android.R.id.button1).performClick();
        shadowOf(transfer).receiveResult(agent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());

        Intent send = shadowOf(transfer).getNextStartedActivity();
        assertEquals(QlinkSendDefaultActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Arrays.asList(received.getPath()), send.getStringArrayListExtra("string_filepaths"));
    }

    /** The shortcut guide asks the launcher for the shortcut, toasts once it is there, and is not offered again. */
    @Test
    public void shortcutGuideInstallsShortcut() {
        View guide = openTransferPage().findViewById(R.id.shortcut_guide_layout);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide shows the first time. After the click, 3 s of looper time lets the shortcut
        // request finish and its toast appear. A second transfer page must then hide the guide.
        guide.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("\u521b\u5efa\u5feb\u6377\u65b9\u5f0f\u6210\u529f", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, openTransferPage().findViewById(R.id.shortcut_guide_layout).getVisibility());
    }

    /** Back from a shared transfer asks the host to add the peer; confirming opens its add-friend screen. */
    @Test
    public void backOffersPeerAsFriend() {
        QlinkTransferActivity transfer = openTransferPage();
        transfer.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Intent ask = shadowOf(transfer).getNextStartedActivity();
        // str_type 10 is the question this flow expects the dialog page to ask.
        assertEquals(10, ask.getIntExtra("str_type", 0));
        Activity dialogPage = Robolectric.buildActivity(QlinkStandardDialogActivity.class, ask).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent add = shadowOf(dialogPage).getNextStartedActivity();
        assertEquals(AddFriendLogicActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("10002", add.getStringExtra("uin"));
    }

    /** A scanned code from an unknown device shows the error with its one button, which closes the page. */
    @Test
    public void badScannedCodeShowsOneButtonDialog() {
        Bundle bundle = new Bundle();
        // Entry 11 with key 1234 and peerOS 3: the proxy shows an error dialog instead of starting
        // a page.
        bundle.putInt("string_from", 11);
        bundle.putString("key", "1234");
        bundle.putString("peerOS", "3");
        Activity proxy = Robolectric.buildActivity(QlinkProxyActivity.class, new Intent(
                BaseApplication.getContext(), QlinkProxyActivity.class).putExtra("string_bundle", bundle)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button2 being gone means the dialog has one button. Clicking button1 must finish the
        // proxy.
        assertEquals(View.GONE, dialog.findViewById(android.R.id.button2).getVisibility());
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(proxy.isFinishing());
    }

    /** State 21 (sending, not yet connected) is cleared for the home page; 23 returns to the transfer. */
    @Test
    public void proxyRoutesByWorkState() {
        // State 21 is reset: the proxy routes to the home page, and the state drops back to 1 with
        // no peer.
        runtime.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 21, "10002", "Peer", 1, 0, false));
        assertEquals(QlinkDefaultActivity.class.getName(), proxy(0).getComponent().getClassName());
        assertEquals(1, runtime.getLoyalObs().getWorkState().mState);
        assertNull(runtime.getLoyalObs().getWorkState().mPeerUin);

        // State 23 keeps its peer, and its mode 1 and account reach the transfer page as _MODE_
        // and _UIN_.
        runtime.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 23, "10002", "Peer", 1, 2, false));
        Intent transfer = proxy(0);
        assertEquals(QlinkTransferActivity.class.getName(), transfer.getComponent().getClassName());
        assertEquals(1, transfer.getIntExtra("_MODE_", 0));
        assertEquals("10002", transfer.getStringExtra("_UIN_"));
    }
    /** A share while files are moving asks first; the running transfer and its peer stay until the user picks. */
    @Test
    public void shareDuringTransferAsksBeforeEndingIt() {
        // State 22 with entry 10 and a new file: the proxy stays open behind a question dialog,
        // and neither the state nor the peer changes before an answer.
        runtime.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 22, "10002", "Peer", 1, 1, false));
        Bundle bundle = new Bundle();
        bundle.putInt("string_from", 10);
        bundle.putStringArrayList("string_filepaths", new ArrayList<>(List.of("/tmp/c.txt")));
        Activity proxy = Robolectric.buildActivity(QlinkProxyActivity.class, new Intent(
                BaseApplication.getContext(), QlinkProxyActivity.class).putExtra("string_bundle", bundle)).setup().get();
        assertFalse(proxy.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(22, runtime.getLoyalObs().getWorkState().mState);
        assertEquals("10002", runtime.getLoyalObs().getWorkState().mPeerUin);
    }

    /** Every file from the one peer gets its own row; only a repeated session is dropped. */
    @Test
    public void transferListKeepsEachFileOfOnePeer() {
        // The adapter starts with session 1. Adding session 2 and a repeated session 1 leaves two
        // rows, since only the duplicate is dropped.
        QlinkTransferFilesAdapter rows = new QlinkTransferFilesAdapter(openTransferPage(), true,
                new ArrayList<>(List.of(file(1))), null);
        rows.addMessages(new ArrayList<>(List.of(file(2), file(1))));
        assertEquals(2, rows.getCount());
    }

    private static QlinkMessage file(long sessionId) {
        // Every message has the same peer 10002 and own account 10001. Only the session id varies.
        return new QlinkMessage(sessionId, 10002L, new QlinkMessage.NBFileSendInfo(), 10001L);
    }

    /** With the screenshot setting on, a screen listens for shakes until the last qlink screen is gone. */
    @Test
    public void shakeListenerEndsWithLastScreen() throws Exception {
        // Committed before any screen is built, so the screen reads the setting as on when it
        // starts.
        BaseApplication.getContext().getSharedPreferences("setting_clone", Context.MODE_PRIVATE).edit()
                .putBoolean("qqsetting_screenshot_key", true).commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) BaseApplication.getContext().getSystemService(Context.SENSOR_SERVICE));
        // Adds an accelerometer to the shadow sensor manager so a listener can be registered for
        // it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Field field = QlinkBaseActivity.class.getDeclaredField("shakeListener");
        field.setAccessible(true);
        // field.get(null) shows shakeListener is static, so one listener object serves every
        // screen and can be checked here.
        SensorEventListener shake = (SensorEventListener) field.get(null);

        ActivityController<QlinkDefaultActivity> home = Robolectric.buildActivity(QlinkDefaultActivity.class, proxy(0)).setup();
        // Registration is not assumed to happen at once, so the test polls up to 500 times at 10
        // ms intervals, about 5 s, before asserting.
        for (int i = 0; i < 500 && !sensors.hasListener(shake); i++) {
            Thread.sleep(10);
        }
        assertTrue(sensors.hasListener(shake));
        // Destroying the only qlink screen must unregister the listener by the time destroy
        // returns.
        home.pause().stop().destroy();
        assertFalse(sensors.hasListener(shake));
    }
}
