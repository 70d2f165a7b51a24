/*
 * Runs the sending side of a hotspot-based peer link. start scans for peers under the current
 * SSID, and connectPeer joins the chosen peer's hotspot. onConnectSuccess starts a validate timer
 * whose ticks send contact info and the pair key to the gateway, and a matching mode-0 response
 * brings the link up, starts heartbeats and posts the cached files for sending. The int field
 * state gates every callback, so events that arrive in other states are ignored. Exit commands,
 * disconnects and failures stop the timers, mark the stored messages with a status and notify the
 * engine.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.QLog;

import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Moves through states 1, 2, 4, 5 and 8. connect goes from any state to 2, onConnectSuccess from 2 to
 * 4, and a mode-0 response from 4 to 5. Failures and disconnects end in 8, and restart returns to
 * 1.
 */
public class QlinkNormalSendProcessor extends QlinkSendProcessor {

    /**
     * SSID handed to the network manager by start and restart. It is null until onSsidChanged
     * stores one.
     */
    private String deviceName = null;

    /**
     * Compared with the requested peer in connectPeer for the pre-connect hit report. It is reset
     * to 0 on connect, on a failure in state 1, on disconnect, and when that peer leaves.
     */
    private long preConnectUin = 0;

    /**
     * Set just before the hotspot join in connectPeer, and read by reportConnectWifi to get the
     * seconds spent connecting.
     */
    private long connectStartTime = 0L;

    protected QlinkNormalSendProcessor() {
        super(null);
    }

    @Override
    public int getAppType() {
        return 27;
    }

    @Override
    public void start() {
        // Math.abs keeps the id non-negative for every value except Integer.MIN_VALUE, which it
        // returns unchanged.
        sessionId = Math.abs(new Random().nextInt());
        // The SSID is set before the scan starts, and restart uses the same order.
        getNetworkMgr().setApSsid(deviceName);
        getNetworkMgr().scanUserByHotspot();
        // State 1 is the only state in which onPeersAdded and onPeersLeft pass peers to the
        // engine, and in which onConnectFailed only clears preConnectUin.
        state = 1;
        lastError = 0;
    }

    @Override
    public void restart() {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "restart, mState[" + state + "]");
        // Only a live link (state 5) sends the peer an exit command, with reason 1, to its stored
        // address and port.
        if (5 == state) {
            getContactMgr().getIp(connectUin);
            // tell the connected peer that this side is leaving
            getProtocolProcessor().sendExitCmd(getContactMgr().getIp(connectUin), getContactMgr().getPort(connectUin), 1, 0L);
        }

        // Contacts are cleared, both timers stopped, then the network, protocol and native layers
        // stopped before scanning resumes. Unlike start, restart leaves sessionId and lastError as
        // they were.
        getContactMgr().clear();
        stopValidateTimer();
        stopHeartbeatTimer();
        getNetworkMgr().stop();
        getProtocolProcessor().stop();
        getJniProxy().stop();
        getNetworkMgr().setApSsid(deviceName);
        getNetworkMgr().scanUserByHotspot();
        state = 1;
    }

    @Override
    public void connectPeer(long peerUin) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "connect, mState[" + state + "], peerUin[" + peerUin + "]");

        // The native proxy is started with the local uin, two fixed ports and the notifier before
        // the hotspot join is attempted.
        getJniProxy().start(getLocalUin(), (short) 9000, (short) 9001, getJniNotifier());

        boolean hit;
        // hit is true only when the requested peer equals preConnectUin. For example,
        // preConnectUin 0 and peerUin 12345 give false, and the report also carries the current
        // contact count.
        if (preConnectUin == peerUin) {
            hit = true;
        } else {
            hit = false;
        }
        int candidatesNum = getContactMgr().getCount();
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "reportPreConnectHit, selfUin[" + getLocalUin() + ", connectUin[" + peerUin + "], hit[" + hit
                        + "], mPreConnectUin[" + preConnectUin + "], candidatesNum[" + candidatesNum + "]");
        QlinkLogicEngine.reportPreConnectHit(String.valueOf(getLocalUin()), String.valueOf(peerUin), hit,
                String.valueOf(preConnectUin), candidatesNum);

        // State 2 must be set before connectHotspot, because onConnectSuccess and onDisconnected
        // only act on state 2.
        state = 2;

        this.connectUin = peerUin;
        preConnectUin = 0L;

        // The peer's hotspot SSID comes from the contact manager entry gathered while scanning.
        String ssid = getContactMgr().getSsid(peerUin);
        connectStartTime = System.currentTimeMillis();
        getNetworkMgr().connectHotspot(ssid, true);
    }

    @Override
    protected void onValidateTick() {
        // Validation runs only in state 4, after onConnectSuccess. In any other state the tick
        // stops its own timer.
        if (4 == state) {
            String nick = getSelfNickName();
            // The address is re-read on every tick, replacing the one stored by onConnectSuccess.
            connectIp = getNetworkMgr().getGateway();
            // Each send increments validateCount. If it starts at 0, the contact info goes out
            // VALIDATE_TRY + 1 times, and the following tick calls onConnectFailed(0), which moves
            // state 4 to 8.
            if (validateCount > QlinkLogicEngine.VALIDATE_TRY) {
                QlinkAppUtil.Log.warn("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                        "validate try[" + validateCount + "], but failed");
                onConnectFailed(0);
            } else {
                validateCount++;
                // Mode 1 and the current pairKey go to the gateway with port 0. The reply comes
                // back through onRecvConnectContactInfoRsp.
                getProtocolProcessor().sendConnectContactInfo(connectIp, (short) 0, connectUin, nick, 1, getPort(), pairKey, 0L);
            }
        } else {
            QlinkAppUtil.Log.warn("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                    " ValidateTimer, but State[" + state + "] not connecting, so stop ValidateTimer");
            stopValidateTimer();
        }
    }

    @Override
    public void onRecvConnectContactInfoRsp(final int ip, final short port, long uin, int mode, String nick, short webPort, int pairKey, long cookie) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onRecvConnectContactInfoRsp: mode[" + mode + "] mState[" + state + "], mConnectUin[" + connectUin
                        + "], peerUin [" + uin + "], fromIp[" + QlinkNetworkUtil.intToIp(ip) + "], fromPort[" + port + "], pairKey[" + pairKey + "]");

        // The pair key is checked first, then the uin. A mismatch on either drops the response
        // without stopping the validate timer, so retries continue.
        if (pairKey != this.pairKey) {
            QlinkAppUtil.Log.error("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                    "onRecvConnectContactInfoRsp but pairKey is miss match. mPairKey=" + this.pairKey);
            return;
        }

        if (uin != connectUin) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelDetail,
                        "onRecvConnectContactInfoRsp: peerUin[" + uin + "] not equels connect uin[" + connectUin + "]");

            }
            return;
        }

        // The timer stops as soon as a response from the right peer with the right key arrives,
        // whatever its mode. An unknown mode is only logged after this.
        stopValidateTimer();
        // Mode 2 returns to scanning state 1 and tells the engine the peer is busy.
        if (2 == mode) {
            state = 1;
            engine.notifyConnectedPeerBusy();
        } else if (0 == mode) {
            switch (state) {
                // On the first accepted response the responder's port is stored, the contact is
                // updated, and heartbeats start from a count of 0. Sending the cached files is
                // posted as a task to the responder's ip and port, which are final so the Runnable
                // can capture them.
                case 4:
                    state = 5;
                    connectPort = port;
                    getContactMgr().updateOrAdd(uin, ip, port, nick, webPort);
                    engine.notifyConnectedSuccess();
                    heartbeatCount = 0;
                    startHeartbeatTimer();
                    QlinkLogicEngine.postTask(new Runnable() {
                        @Override
                        public void run() {
                            getMessageSender().sendCacheFiles(ip, port);
                        }
                    });
                    break;

                // Once the link is up, a further mode-0 response only resets heartbeatCount. In
                // states other than 4 and 5 it changes nothing.
                case 5:
                    heartbeatCount = 0;
                    break;
            }
        } else {
            QlinkAppUtil.Log.warn("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelDetail,
                    "onRecvConnectContactInfoRsp: mode[" + mode + "] is incorrect");
        }
    }

    @Override
    public void onRecvExitCmd(int ip, short port, long uin, int reason) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onRecvExitCmd, mState[" + state + "], mConnectUin[" + connectUin + "]");
        // Exit commands count only in state 5 and only from the current peer. connectUin is
        // cleared after notifyDisconnected has used it.
        if (5 == state && uin == connectUin) {
            state = 1;
            lastError = 1;
            stopValidateTimer();
            stopHeartbeatTimer();
            // An exit marks all stored messages with status 123, while failures and disconnects
            // use 122.
            getMessageStore().updateAllStatus(123);
            engine.notifyDisconnected(connectUin);
            connectUin = 0L;
        }
    }

    @Override
    public void onConnectSuccess(int ip) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onConnectSuccess, mState[" + state + "], peerIp[" + QlinkNetworkUtil.intToIp(ip) + "]");

        // Only state 2 reacts, so a repeated success after moving to 4 is ignored. The protocol
        // processor is started before the validate timer because its send methods return silently
        // while no channel exists.
        if (2 == state) {
            reportConnectWifi(true, 0);
            getProtocolProcessor().start();
            connectIp = ip;
            state = 4;
            startValidateTimer();
        }
    }

    @Override
    public void onConnectFailed(int errCode) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onConnectFailed, mState[" + state + "], errCode[" + errCode + "]");

        // States 2 and 4 end in state 8 with lastError 5 after reporting, marking messages and
        // notifying the engine. A failure in state 5 or 8 changes nothing.
        if (1 == state) {
            preConnectUin = 0;
        } else if (2 == state || 4 == state) {
            reportConnectWifi(false, errCode);
            getMessageStore().updateAllStatus(122);
            engine.notifyConnectedFailed(errCode);
            stopValidateTimer();
            stopHeartbeatTimer();
            state = 8;
            lastError = 5;
        }
    }

    @Override
    public void onDisconnected(int code) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onDisconnected, mState[" + state + "]");

        // A disconnect counts only while joining (2) or linked (5). In state 4 it is ignored and
        // validation runs on until its retries fail. lastError takes the given code, and
        // connectUin is cleared only after the engine has been notified with it.
        if ((2 == state || 5 == state)) {
            getMessageStore().updateAllStatus(122);
            engine.notifyDisconnected(connectUin);
            state = 8;
            lastError = code;
            preConnectUin = 0;
            connectUin = 0L;
        }
    }

    @Override
    public void onSsidChanged(String ssid) {
        // The SSID is only stored here and takes effect on the next start or restart.
        this.deviceName = ssid;
    }

    @Override
    public void onPeerNames(Map<Long, String> newUsers) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onUserScanned, newUsers num[" + newUsers.size() + "]");

        getContactMgr().updatePeerNames(newUsers);
    }

    @Override
    public void onPeersAdded(Set<Long> uins) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onUserCome, mState[" + state + "], uins num[" + uins.size() + "]");

        // An empty set is ignored, and a non-empty one is passed on only while scanning in state
        // 1.
        if (uins.size() == 0) {
            return;
        }

        if (1 == state) {
            engine.notifyDiscovered(uins);
        }
    }

    @Override
    public void onPeersLeft(Set<Long> uins) {
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "onUserGone, mState[" + state + "], uins num[" + uins.size() + "]");

        // Departures are forwarded only in state 1. If the pre-connect candidate is among them, it
        // is dropped so a later connect does not count it as a hit.
        if (1 == state) {
            engine.notifyDisappeared(uins);
            if (uins.contains(preConnectUin)) {
                preConnectUin = 0;
            }
        }
    }

    private void reportConnectWifi(boolean success, int errorCode) {

        // Integer division truncates to whole seconds, so 2500 ms since connectPeer reports 2.
        int timeUsed = (int) ((System.currentTimeMillis() - connectStartTime) / 1000);
        QlinkAppUtil.Log.debug("QlinkNormalSendProcessor", QlinkAppUtil.Log.levelVerbose,
                "reportConnectWifi, selfUin[" + getLocalUin() + ", peerUIn[" + connectUin
                        + "], created[" + success + "], errCode[" + errorCode + "], timeUsed[" + timeUsed
                        + "], origMobiledataEnabled[" + engine.isMobileDataEnabled() + "], origWifiEnabled[" + engine.isWifiEnabled() + "]");

        // Both uins are sent as decimal strings together with the engine's current mobile-data and
        // Wi-Fi flags.
        QlinkLogicEngine.reportConnectWifi(String.valueOf(getLocalUin()), String.valueOf(connectUin),
                success, errorCode, timeUsed, engine.isMobileDataEnabled(), engine.isWifiEnabled());
    }
}
