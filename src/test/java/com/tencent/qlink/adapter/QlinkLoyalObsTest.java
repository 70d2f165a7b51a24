/*
 * Tests how the plug-in's observer hub connects to the host. Commands sent through the bound
 * service's binder are dispatched by tag to the screens' callbacks. Avatar fetches are served from
 * the host's head cache. A connect failure outside the plug-in's pages opens a host dialog and
 * stops the work. Each test starts a fresh host runtime with QlinkTestHost.start(). The avatar and
 * dialog tests idle the main looper before asserting, so anything their calls posted there has
 * run.
 */
package com.tencent.qlink.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.qlink.QlinkTestHost;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.service.QlinkService;
import com.tencent.qphone.base.util.BaseApplication;

import cooperation.qlink.IQlinkService;
import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkStandardDialogActivity;
import cooperation.qlink.SendMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QlinkLoyalObsTest {

    /** The host's commands through QlinkService's binder reach the screens' QlinkLoyalObs.Cb observers. */
    @Test
    public void hostCommandsReachObservers() throws Exception {
        QlinkAppInterface runtime = QlinkTestHost.start();
        // Each callback is recorded in order as one string, so a single list comparison checks
        // which callbacks ran, their order and their values.
        final List<Object> seen = new ArrayList<>();
        runtime.getLoyalObs().addObserver(new QlinkLoyalObs.Cb() {
            @Override
            protected void onUserInfo(QlAndQQInterface.UserInfo info) {
                seen.add(info.uin + "/" + info.nick);
            }

            @Override
            protected void onDialogClick(QlAndQQInterface.DailogClickInfo info) {
                seen.add("click " + info.type);
            }

            @Override
            protected void onCountChanged(int count) {
                seen.add("count " + count);
            }
        });
        // Builds and creates the real QlinkService under Robolectric and wraps its onBind binder
        // as a client would. sendMsg therefore goes through the IQlinkService stub rather than
        // calling the service directly.
        IQlinkService service = IQlinkService.Stub.asInterface(Robolectric.buildService(QlinkService.class)
                .create().get().onBind(new Intent()));

        QlAndQQInterface.UserInfo user = new QlAndQQInterface.UserInfo();
        user.uin = "10002";
        user.nick = "Peer";
        // The tag picks the observer method and the payload rides under DATA_KEY in extraData:
        // "qlink.userinfo" reaches onUserInfo, "qlink.dialogclick" reaches onDialogClick, and
        // "qlink.count" reaches onCountChanged with the int.
        SendMsg msg = new SendMsg("qlink.userinfo");
        msg.extraData.putSerializable(QlAndQQInterface.DATA_KEY, user);
        service.sendMsg(msg);
        QlAndQQInterface.DailogClickInfo click = new QlAndQQInterface.DailogClickInfo();
        click.type = 4;
        msg = new SendMsg("qlink.dialogclick");
        msg.extraData.putSerializable(QlAndQQInterface.DATA_KEY, click);
        service.sendMsg(msg);
        msg = new SendMsg("qlink.count");
        msg.extraData.putInt(QlAndQQInterface.DATA_KEY, 1);
        service.sendMsg(msg);
        // An unknown tag must reach no callback; the list holding exactly three entries shows it
        // was ignored.
        service.sendMsg(new SendMsg("qlink.unknown"));

        // This runs without idling the main looper, so the test expects dispatch to have finished
        // by the time each sendMsg returns.
        assertEquals(List.of("10002/Peer", "click 4", "count 1"), seen);
    }

    /**
     * Avatars asked of the host come from its head cache: its account's own, and a peer's that it
     * fetched from its server; for a uin it holds no head of, none.
     */
    @Test
    public void avatarsComeFromHostHeadCache() throws Exception {
        QlinkAppInterface runtime = QlinkTestHost.start();
        // The qlink.head.server folder stands for the host's head server. Putting 10002.png there
        // makes peer 10002's head fetchable, while 30003 gets no file at all.
        Files.write(new File(System.getProperty("qlink.head.server"), "10002.png").toPath(), new byte[] {1, 2, 3});
        for (String uin : new String[] {"10001", "10002", "30003"}) {
            // The fetches are asynchronous, so nothing is checked until the main looper has been
            // idled.
            runtime.getLoyalObs().fetchAvatarAsync(uin);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // For the account's own uin only a cached file must exist. For 10002 the bytes must equal
        // the server file exactly. For 30003 the path must be null, not an empty file.
        assertTrue(new File(runtime.getLoyalObs().getHeadPath("10001")).isFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(runtime.getLoyalObs().getHeadPath("10002")).toPath()));
        assertNull(runtime.getLoyalObs().getHeadPath("30003"));
    }

    /**
     * A failed connect of a send session outside the plug-in's pages opens the host's dialog 9 for
     * a send, and the work is stopped.
     */
    @Test
    public void connectFailureOpensHostDialogForSend() {
        QlinkAppInterface runtime = QlinkTestHost.start();
        // Puts the observer into a send session with peer 10002, so the failure below is handled
        // as a send.
        runtime.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 21, "10002", "Peer", 1, 0, false));
        // The failure is raised on the logic engine, not on the observer. Engine events reach
        // listeners through the main looper, hence the idle before checking.
        runtime.getLogicEngine().notifyConnectedFailed(3);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's shadow of the application context records the started activity. The extras
        // str_type 9 and param_send true select the send-failure dialog.
        Intent dialog = shadowOf(BaseApplication.getContext()).getNextStartedActivity();
        assertEquals(QlinkStandardDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(9, dialog.getIntExtra("str_type", 0));
        assertTrue(dialog.getBooleanExtra("param_send", false));
        // Stopping the work leaves mState at 1 and mMode at 0.
        assertEquals(1, runtime.getLoyalObs().getWorkState().mState);
        assertEquals(0, runtime.getLoyalObs().getWorkState().mMode);
    }
}
