/*
 * Converts engine notifications into typed callbacks. update accepts a notification on whatever
 * thread the engine raises it, and posts it to the main looper. There, dispatch casts the
 * positional arguments for the event code and calls one on... method. Each callback's default body
 * is empty, so an event a subclass does not override is consumed with no effect. No state is
 * shared between events beyond the handler.
 */
package com.tencent.qlink.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qlink.core.QlinkMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Observer of {@link QlinkLogicEngine}: unpacks its Object[] {code, Object[] args} events on the
 * main thread and hands each to the one method of its code. Implementers override what they need.
 */
public abstract class QlinkLogicEngineListenser implements Observer {
    /**
     * Built on Looper.getMainLooper(), so the listener may be constructed on any thread and still
     * deliver on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void update(Observable observable, Object data) {
        // A null argument or any non-array payload is dropped before posting, so it never reaches
        // a callback.
        if (!(data instanceof Object[])) {
            return;
        }
        final Object[] event = (Object[]) data;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Expects event[0] to be the Integer code and event[1] the argument array; a
                // missing or differently typed element throws here, on the main thread, not in the
                // engine.
                dispatch((Integer) event[0], (Object[]) event[1]);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void dispatch(int code, Object[] args) {
        // Every case reads args by position: code 5 with {"ap1", 3} calls
        // onConnectionClosed("ap1", 3). Codes with no case, such as 16, reach default and are
        // ignored.
        switch (code) {
            case 1:
                onUserCome((Set<Long>) args[0]);
                break;
            case 2:
                onUserGone((Set<Long>) args[0]);
                break;
            case 3:
                onCreateAPSuccess((String) args[0]);
                break;
            case 4:
                onCreateAPFailed((Integer) args[0]);
                break;
            case 5:
                onConnectionClosed((String) args[0], (Integer) args[1]);
                break;
            case 7:
                onConnectedPeerBusy();
                break;
            case 6: // the receiver accepted the sender's connect request
            // Shares case 6's body, so codes 6 and 8 both end in onConnectedSuccess, and args is
            // not read.
            case 8:
                onConnectedSuccess();
                break;
            case 9:
                onConnectedFailed((Integer) args[0]);
                break;
            case 10:
                onDisConnected((Long) args[0]);
                break;
            case 11:
                // The cast to ArrayList<QlinkMessage> is unchecked, so a list holding other
                // elements only fails where an element is used as a QlinkMessage.
                onMessageStoreChanged((Boolean) args[0], (ArrayList<QlinkMessage>) args[1]);
                break;
            case 12:
                onHeadPathChanged((Long) args[0]);
                break;
            case 13:
                onMobileDataClosed((Boolean) args[0]);
                break;
            case 14:
                onExtraBundle((Bundle) args[0]);
                break;
            case 15:
                onDisposeUser((Long) args[0], (Integer) args[1], (Bundle) args[2]);
                break;
            case 17:
                onUserFound((Long) args[0], (String) args[1]);
                break;
            case 18:
                onUserLost((Long) args[0], (String) args[1]);
                break;
            case 19:
                onWaitComeTimeout((String) args[0]);
                break;
            case 20:
                onSessionError((Integer) args[0]);
                break;
            case 21:
                onPeerLeave((Long) args[0]);
                break;
            case 22:
                onConnected((Long) args[0], (String) args[1]);
                break;
            case 23:
                onRecvStart();
                break;
            default:
                break;
        }
    }

    public void onUserCome(Set<Long> uins) {
    }

    public void onUserGone(Set<Long> uins) {
    }

    public void onCreateAPSuccess(String ssid) {
    }

    public void onCreateAPFailed(int errorCode) {
    }

    public void onConnectionClosed(String ssid, int reason) {
    }

    public void onConnectedPeerBusy() {
    }

    public void onConnectedSuccess() {
    }

    public void onConnectedFailed(int errorCode) {
    }

    public void onDisConnected(long peerUin) {
    }

    public void onMessageStoreChanged(boolean received, ArrayList<QlinkMessage> messages) {
    }

    public void onHeadPathChanged(long peerUin) {
    }

    public void onMobileDataClosed(boolean success) {
    }

    public void onExtraBundle(Bundle data) {
    }

    public void onDisposeUser(long peerUin, int errorCode, Bundle data) {
    }

    public void onUserFound(long peerUin, String nick) {
    }

    public void onUserLost(long peerUin, String nick) {
    }

    /**
     * Unlike the other peer callbacks, the uin arrives here as a String.
     */
    public void onWaitComeTimeout(String peerUin) {
    }

    public void onConnected(long peerUin, String nick) {
    }

    public void onSessionError(int error) {
    }

    public void onPeerLeave(long peerUin) {
    }

    public void onRecvStart() {
    }
}
