/*
 * Runs the sending side when this device hosts a hotspot. start creates the hotspot with the
 * stored ssid, starts the JNI proxy and protocol processor, and enters state 1. In state 1 the
 * processor answers discover and scan packets and keeps a peer map keyed by uin; a keep-alive
 * Timer ages the peers. connectPeer moves to state 2 and resends until a mode 0 response moves to
 * state 5 and starts the heartbeat. startSendFiles picks one listed peer, sets mReadyTransfer,
 * clears the map and arms a 15-second wait on the engine handler. Packet callbacks and the Timer
 * thread share the map, so changes to the map and the timers go through synchronized methods.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fields used here but not declared here (state, lastError, sessionId, connectUin, connectIp,
 * connectPort, pairKey, validateCount, heartbeatCount, engine) are inherited, and this class
 * drives their values.
 */
public class QlinkCreateAPSendProcessor extends QlinkSendProcessor {

    private static final String TAG = "QlinkCreateAPSendProcessor";

    /**
     * The hotspot name passed to createHotspot by start and restart. It stays null until setSsid
     * is called.
     */
    private String ssid = null;
    /**
     * Wall-clock millis at the last start or restart. onCreateResult measures the creation time
     * from it.
     */
    private long startTime = 0;
    /**
     * Holds the appType of the last scan request accepted in state 1, and getAppType returns it.
     * Each peer also keeps its own appType in its PeerEntry.
     */
    private int appType = 0;
    /**
     * Holds the uin chosen in startSendFiles as a decimal string. sendFile compares it with the
     * file info's uin, and onPeersLeft parses it back to a Long.
     */
    private String readyUin;
    //key=uin
    private ConcurrentHashMap<Long, PeerEntry> peers = new ConcurrentHashMap<Long, PeerEntry>();
    /**
     * Non-null only while the keep-alive task is scheduled. The start and stop methods check it,
     * so at most one Timer is held.
     */
    private Timer connKeepTimer = null;
    /**
     * Set by startSendFiles and reset by stop and restart. While it is true, discover packets are
     * not accepted, and the next keep-alive tick empties the peer list.
     */
    private boolean mReadyTransfer = false;
    /**
     * Holds the runnable posted on the engine handler, or null when none is pending. Because of
     * this, a second startWaitComeTimer call does nothing.
     */
    private Runnable waitComeTimer = null;

    public QlinkCreateAPSendProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    /**
     * 清楚已连接列表
     */
    private synchronized void clearPeers() {
        peers.clear();
        // clearPeers bypasses removePeer's size check, so it stops the timer itself.
        stopConnKeepTimer();
    }

    private synchronized PeerEntry removePeer(long uin) {
        // Returns null if the uin was not listed. The timer is still stopped whenever the map ends
        // up empty.
        PeerEntry peer = peers.remove(uin);
        if (peers.size() == 0) { //删除了连接，停止定时器
            stopConnKeepTimer();
        }
        return peer;
    }

    /**
     * 启动isconn定时器
     */
    private synchronized void startConnKeepTimer() {
        // A second schedule would leave the first Timer running with no reference to cancel it.
        // addPeer calls this only for the first peer.
        if (connKeepTimer != null) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose,
                    "startConnKeepTimer, but ConnKeepTimer is not null");
            return;
        }
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " startConnKeepTimer");
        // A java.util.Timer runs its tasks on its own background thread, so run below executes off
        // the caller's thread.
        connKeepTimer = new Timer();
        // The task first runs at once (delay 0) and then every CONN_KEEP_PERIOD ms. The immediate
        // tick already counts, so a peer added just now starts at missCount 1. A peer is dropped
        // once it goes more than CONN_KEEP_MAX_COUNT ticks without a packet resetting missCount. For
        // example, with a count of 3 it goes on the fourth tick without one.
        connKeepTimer.schedule(new TimerTask() {
            // This list is reused across ticks and cleared at the start of each one. Expired uins
            // are collected during the walk and removed afterwards through removePeer. The map is
            // concurrent, so the walk may overlap a discover packet adding or removing a peer.
            ArrayList<Long> expirePeers = new ArrayList<Long>();

            public void run() {
                expirePeers.clear();
                // Leaving state 1 or starting a transfer empties the list. The size check then
                // cancels this Timer from inside its own task, which Timer.cancel allows and which
                // makes this the last run.
                if (state != 1 || mReadyTransfer) {
                    clearPeers();
                }

                if (peers.size() == 0) {
                    stopConnKeepTimer();
                    return;
                }

                PeerEntry entry;
                //增加missCount
                for (Iterator<PeerEntry> iter = peers.values().iterator(); iter.hasNext(); ) {
                    entry = iter.next();
                    entry.missCount++;
                    if (entry.missCount > QlinkLogicEngine.CONN_KEEP_MAX_COUNT) {
                        expirePeers.add(entry.uin);
                    }
                }

                //删除超时的peer
                for (Iterator<Long> iter = expirePeers.iterator(); iter.hasNext(); ) {
                    // removePeer returns null if a packet handler removed the uin between the two
                    // loops. Such a uin is skipped, so no second lost notice is sent.
                    entry = removePeer(iter.next());
                    if (entry != null) {
                        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose
                                , " hello timeout. uin:" + entry.uin);
                        // The engine is notified on the Timer thread, not the handler thread.
                        engine.notifyUserLost(entry.uin, entry.nick);
                    }
                }
            }
        }, 0, QlinkLogicEngine.CONN_KEEP_PERIOD);
    }

    /**
     * 启动等待接入定时器
     */
    private synchronized void startWaitComeTimer(int timeout) {
        // A call made while a runnable is pending keeps the earlier deadline instead of restarting
        // it.
        if (waitComeTimer == null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " startWaitComeTimer");
            waitComeTimer = new Runnable() {
                public void run() {

                    QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "WaitComeTimer runing...mReadyTransfer:" + mReadyTransfer
                            + " mState" + state);
                    // The timeout fires only if the transfer is still pending in state 1. It then
                    // writes status 122 to all messages before the engine is told.
                    if (mReadyTransfer && (state == 1)) {
                        getMessageStore().updateAllStatus(122);
                        engine.notifyWaitComeTimeout(readyUin);
                    }
                    // Clearing the field lets a later startWaitComeTimer post a new runnable.
                    waitComeTimer = null;
                }
            };

            // timeout is in seconds. startSendFiles passes 15, which becomes a 15000 ms delay.
            QlinkLogicEngine.getHandler().postDelayed(waitComeTimer, timeout * 1000);
        }
    }

    /**
     * 终止isconn定时器
     */
    private synchronized void stopConnKeepTimer() {
        if (connKeepTimer != null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "stopConnKeepTimer");
            connKeepTimer.cancel();
            connKeepTimer = null;
        }
    }

    private synchronized void stopWaitComeTimer() {
        if (waitComeTimer != null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " stopWaitComeTimer");
            // removeCallbacks only drops the runnable if it has not run yet.
            QlinkLogicEngine.getHandler().removeCallbacks(waitComeTimer);
            waitComeTimer = null;
        }
    }

    private synchronized void addPeer(long uin, PeerEntry entry) {
        // A null entry or uin 0 is ignored, so 0 never becomes a key.
        if (null == entry || 0 == uin)
            return;

        // The first peer starts the keep-alive timer once it is listed, so the timer's immediate
        // tick finds it. After that a put is only allowed while the size is at most 6, so the
        // list holds at most 7 peers.
        boolean first = peers.size() == 0;
        if (peers.size() > 6) {
            return;
        }

        peers.put(uin, entry);
        if (first) {
            startConnKeepTimer();
        }
    }

    @Override
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public void start() {
        // Each start draws a new random session id. restart keeps the previous one.
        sessionId = Math.abs(new Random().nextInt());
        startTime = System.currentTimeMillis();
        getNetworkMgr().createHotspot(ssid);
        // The JNI proxy is started on ports 9000 and 9001 only here. restart does not start it
        // again.
        getJniProxy().start(getLocalUin(), (short) 9000,
                (short) 9001, getJniNotifier());
        getProtocolProcessor().start();

        // State 1 is the discovering state that the discover, scan and keep-alive code test for.
        state = 1;
        lastError = 0;

        // Cancels any wait timer left over from an earlier transfer.
        stopWaitComeTimer();
    }

    @Override
    public void stop() {
        // Each listed peer is sent a mode 4 discover packet, the mode the receive handler treats
        // as leaving. The caller then sleeps 500 ms before the peers are cleared and super.stop
        // runs.
        if (state == 1 && peers.size() > 0) {
            for (PeerEntry peer : peers.values()) {
                getProtocolProcessor().sendAutoDiscoverInfo(peer.ip, peer.port, peer.uin, peer.nick,
                        peer.pairKey, 4, peer.session);
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Resetting mReadyTransfer lets a later start accept discover packets again.
        clearPeers();
        mReadyTransfer = false;
        stopWaitComeTimer();

        super.stop();
    }

    @Override
    public void connectPeer(long uin) {
        // State 2 means connecting, and onValidateTick keeps resending while it holds.
        state = 2;
        connectUin = uin;
        // The address comes from the contact manager, which is filled by discover and scan
        // packets.
        connectIp = getContactMgr().getIp(connectUin);
        connectPort = getContactMgr().getPort(connectUin);
        // The validate timer starts before the first send, so retries follow if no response
        // arrives.
        startValidateTimer();
        getProtocolProcessor().sendConnectContactInfo(connectIp, connectPort, connectUin,
                getSelfNickName(), 1, getPort(), pairKey, 0);

        PeerEntry entry;
        // Every other listed peer is sent mode 2, the same mode this class replies with when it is
        // not accepting discovery.
        for (Iterator<PeerEntry> iter = peers.values().iterator(); iter.hasNext(); ) {
            entry = iter.next();
            if (entry.uin != connectUin)
                getProtocolProcessor().sendAutoDiscoverInfo(entry.ip, entry.port, entry.uin,
                        entry.nick, entry.pairKey, 2, entry.session);
        }

        // Clearing also stops the keep-alive Timer. Its next tick would clear the list anyway,
        // because the state is no longer 1.
        clearPeers();
    }

    @Override
    public void startSendFiles(long uin, String sendKey) {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "startSendFiles uin:" + uin);
        // Only a uin that is still listed can be chosen. Otherwise status 122 is written and the
        // engine gets a wait-come timeout carrying the previous readyUin, which may still be null.
        PeerEntry entry = peers.get(uin);
        if (entry == null) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startSendFiles no sessiion info");
            getMessageStore().updateAllStatus(122);
            engine.notifyWaitComeTimeout(readyUin);
            return;
        }
        if (uin == entry.uin) {
            // mReadyTransfer is set before the clear, so discover packets cannot list peers again.
            mReadyTransfer = true;
            readyUin = String.valueOf(entry.uin);
            // The chosen peer receives the dispose command carrying sendKey, and all other peers
            // receive mode 2 discover packets.
            getProtocolProcessor().sendDisposeUserCmd(entry.ip, entry.port, entry.uin, sendKey, entry.session);
            for (PeerEntry peer : peers.values()) {
                if (peer.uin != uin) {
                    getProtocolProcessor().sendAutoDiscoverInfo(peer.ip, peer.port, peer.uin, peer.nick,
                            peer.pairKey, 2, peer.session);
                }
            }

            // start, stop, restart, or onPeersLeft naming readyUin cancel the wait. Otherwise it
            // reports a timeout after 15 s.
            clearPeers();
            //开启定时器
            startWaitComeTimer(15);

        } else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "startSendFiles  failed. but no uin:" + uin);
            getMessageStore().updateAllStatus(122);
            engine.notifyWaitComeTimeout(readyUin);
        }
    }

    @Override
    public void onPeersAdded(Set<Long> uins) {
        // Discovered uins are passed to the engine only in state 1.
        if (1 == state) {
            engine.notifyDiscovered(uins);
        }
    }

    @Override
    public void onCloseMobileData(boolean bSuccess) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onCloseMobileData, bSuccess[" + bSuccess + "]");
        engine.notifyMobileDataClosed(bSuccess);
    }

    /**
     * 连接状态检查
     */
    @Override
    protected void onValidateTick() {
        if (2 == state) {
            // Each tick in state 2 resends the connect. Once mCount passes VALIDATE_TRY,
            // onConnectFailed(0) is called, which leaves state 2 and so ends the retries on the
            // next tick.
            if (validateCount > QlinkLogicEngine.VALIDATE_TRY) {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                        "validate try[" + validateCount + "]" + ", but failed");
                onConnectFailed(0);
            } else {
                // Example with VALIDATE_TRY taken as 3: ticks at counts 0 to 3 each resend and
                // raise the count, and the next tick, seeing 4, fails the connect.
                validateCount++;
                getProtocolProcessor().sendConnectContactInfo(connectIp, connectPort, connectUin,
                        getSelfNickName(), 1, getPort(), pairKey, 0);
            }
        } else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    " ValidateTimer, but State[" + state + "]"
                            + " not connecting, so stop ValidateTimer");
            // A tick that arrives after leaving state 2 stops the validate timer itself.
            stopValidateTimer();
        }
    }

    @Override
    public void onRecvAutoDiscoverInfo(int fromIp, short fromPort, long peerUin, String nick,
                                       int pairKey, int discoverMode, int appType, long session) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvAutoDiscoverInfo"
                + ": mode[" + discoverMode + "] mState"
                + "[" + state + "],"
                + " peerUin [" + peerUin + "], nick [" + nick + "],"
                + " fromIp[" + QlinkNetworkUtil.intToIp(fromIp) + "], fromPort["
                + fromPort + "],"
                + " ReadyTransfer[" + mReadyTransfer + "],"
                + " pairKey[" + pairKey + "], appType[" + appType + "]");

        // Mode 0 adds or refreshes the sender and is answered with mode 1, but only in state 1
        // with no transfer pending. Otherwise the sender is dropped and answered with mode 2.
        if (0 == discoverMode) {
            if ((1 == state) && !mReadyTransfer) {
                PeerEntry entry = peers.get(peerUin);
                // A new uin is listed, stored in the contact manager with port 0 and reported as
                // found. A known uin only has its fields overwritten and missCount reset, with no
                // second notice.
                if (entry == null) {
                    entry = new PeerEntry();
                    entry.uin = peerUin;
                    entry.ip = fromIp;
                    entry.port = fromPort;
                    entry.nick = nick;
                    entry.pairKey = pairKey;
                    entry.session = session;
                    entry.missCount = 0;
                    entry.appType = appType;
                    addPeer(peerUin, entry);

                    getContactMgr().updateOrAdd(peerUin, fromIp, fromPort, nick, (short) 0);
                    engine.notifyUserFound(peerUin, nick);
                } else {
                    entry.uin = peerUin;
                    entry.ip = fromIp;
                    entry.port = fromPort;
                    entry.nick = nick;
                    entry.pairKey = pairKey;
                    entry.session = session;
                    entry.missCount = 0;
                    entry.appType = appType;
                }

                getProtocolProcessor().sendAutoDiscoverInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 1, pairKey, session);
            } else {
                // On refusal the sender leaves both the peer list and the contact manager without
                // a lost notice.
                removePeer(peerUin);
                getContactMgr().removeSilently(peerUin);
                getProtocolProcessor().sendAutoDiscoverInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 2, pairKey, session);
            }
        } else if (4 == discoverMode) { //退出
            if ((1 == state) && !mReadyTransfer) {
                PeerEntry entry = peers.get(peerUin);
                if (entry != null) {
                    removePeer(peerUin);
                    getContactMgr().removeSilently(peerUin);
                    engine.notifyUserLost(peerUin, nick);
                }
                getProtocolProcessor().sendAutoDiscoverInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), discoverMode, pairKey, session);
            }
        } else { //探测
            // Any other mode resets missCount for a listed peer and echoes the mode back. An
            // unknown uin is not added.
            if ((1 == state) && !mReadyTransfer) {
                PeerEntry entry = peers.get(peerUin);
                if (entry != null) { //已存在peer刷新状态
                    entry.missCount = 0;
                }

                getProtocolProcessor().sendAutoDiscoverInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), discoverMode, pairKey, session);
            }
        }
    }

    @Override
    public void restart() {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "restart, mState["
                + state + "]");
        // In state 5 the connected peer is told to exit first, because the clear below erases its
        // address.
        if (5 == state) {
            getContactMgr().getIp(connectUin);
            getProtocolProcessor().sendExitCmd(getContactMgr().getIp(connectUin),
                    getContactMgr().getPort(connectUin),
                    1, 0); //通知对方断开
        }
        getContactMgr().clear();
        stopValidateTimer();
        stopHeartbeatTimer();
        stopWaitComeTimer();

        // Blocks the caller for 500 ms between sending the exit and stopping the protocol
        // processor.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        getProtocolProcessor().stop();
        getNetworkMgr().stop();

        // The hotspot and the protocol processor are rebuilt with the stored ssid. The JNI proxy
        // and sessionId are left as they were.
        startTime = System.currentTimeMillis();
        getNetworkMgr().createHotspot(ssid);
        getProtocolProcessor().start();

        state = 1;
        mReadyTransfer = false;
    }

    @Override
    public void onDisconnected(int reason) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onDisconnected, mState["
                + state + "]");
        // Only an open connection (state 5) moves to state 8. connectUin is zeroed after the
        // notice, so the engine still receives the old uin.
        if (5 == state) {
            state = 8;
            lastError = reason;
            //停止验证timer
            stopValidateTimer();
            //停止心跳timer
            stopHeartbeatTimer();
            getMessageStore().updateAllStatus(122);
            engine.notifyDisconnected(connectUin);
            connectUin = 0;
        }
    }

    @Override
    public void onConnectFailed(int reason) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onConnectFailed, "
                + "mState[" + state + "], errCode"
                + "[" + reason + "]");
        // A failure reported outside state 2 is ignored.
        if (2 == state) {
            getMessageStore().updateAllStatus(122);
            engine.notifyConnectedFailed(reason);

            //停止验证timer
            stopValidateTimer();
            //停止心跳timer
            stopHeartbeatTimer();

            // State 8 is set last, after the engine has been told and both timers stopped.
            state = 8;
        }
    }

    @Override
    public void onCreateResult(boolean bSuccess, String ssid, int errCode) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onCreateResult,"
                + " bSuccess[" + bSuccess + "], ssid[" + ssid + "], errCode[" + errCode + "]");

        // Whole seconds since startTime, truncated. For example, 12900 ms gives 12.
        int timeUsed = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "reportCreateAP,"
                + " selfUin[" + getLocalUin()
                + ", peerUIn[" + connectUin + "], created[" + bSuccess
                + "], errCode[" + errCode + "], timeUsed[" + timeUsed + "],"
                + " origMobiledataEnabled[" + engine.isMobileDataEnabled()
                + "], origWifiEnabled[" + engine.isWifiEnabled() + "]");

        QlinkLogicEngine.reportCreateAp(String.valueOf(getLocalUin()),
                String.valueOf(connectUin), bSuccess, errCode, timeUsed,
                engine.isMobileDataEnabled(), engine.isWifiEnabled());

        // A failed creation returns to state 1 with lastError 4. On success the state is left
        // unchanged.
        if (!bSuccess) {
            state = 1;
            lastError = 4;
        }
        engine.notifyCreateApResult(bSuccess, ssid, errCode);
    }

    @Override
    public void onPeersLeft(Set<Long> uins) {
        if (1 == state) {
            // readyUin comes from String.valueOf(long), so it parses. When the pending peer
            // leaves, the wait is cancelled without a timeout notice.
            if (readyUin != null && uins.contains(Long.valueOf(readyUin))) {
                stopWaitComeTimer();
            }
            engine.notifyDisappeared(uins);
        }
    }

    @Override
    public void sendFile(QlAndQQInterface.SendFileInfos fileInfos) {
        super.sendFile(fileInfos);
        if (fileInfos == null) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "SendFile,null value");
            return;
        }
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "SendFile,"
                + " mReadyTransfer:" + mReadyTransfer
                + " mReadyUin:" + readyUin
                + " strUin:" + fileInfos.strUin);
        // Files are sent only in state 1 while a transfer is pending, and only for the uin chosen
        // in startSendFiles, compared ignoring case.
        if ((1 == state) && mReadyTransfer) {
            if (readyUin != null && readyUin.equalsIgnoreCase(fileInfos.strUin)) {
                long uin;
                uin = 0;
                if (fileInfos.strUin != null) {
                    try {
                        uin = Long.valueOf(fileInfos.strUin);
                    } catch (Exception e) {
                        uin = 0;
                    }
                }
                // The files go to sendFilesOffline under the parsed uin, or under 0 if parsing
                // failed.
                getMessageSender().sendFilesOffline(uin, fileInfos);
            }
        }
    }

    @Override
    public void onRecvConnectContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode, String nick, short port, int pairKey, long session) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfoRsp"
                + ", mState"
                + "[" + state + "],"
                + " fromIp[" + QlinkNetworkUtil.intToIp(fromIp) + "],"
                + " fromPort[" + fromPort + "],"
                + " pairKey[" + pairKey + "]");
        // A response with another pair key, or from any uin other than connectUin, is dropped
        // before its mode is read.
        if (pairKey != this.pairKey) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfoRsp but pairKey is miss match. mPairKey="
                    + this.pairKey);
            return;
        }
        if (peerUin != connectUin) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
                    "onRecvConnectContactInfoRsp: peerUin["
                            + peerUin + "] not equels connect uin["
                            + connectUin + "]");
            return;
        }
        // Mode 2 stops connecting, returns to state 1 and is reported to the engine as busy.
        if (2 == mode) {
            stopValidateTimer();
            state = 1;
            engine.notifyConnectedPeerBusy();
        } else if (mode == 0) {
            // The first mode 0 response while connecting moves to state 5. Later ones in state 5
            // only reset heartbeatCount.
            if (2 == state) {
                state = 5;
                // Re-added without expiry: the peer stops scanning once connected.
                getContactMgr().removeSilently(peerUin);
                getContactMgr().updateOrAdd(peerUin, fromIp, fromPort, nick, port);
                //停止验证定时器
                stopValidateTimer();
                //启动准在线状态心跳
                heartbeatCount = 0;
                startHeartbeatTimer();
                engine.notifyConnectedSuccess();
                // Cached files are sent to the responding address from a posted task, not from
                // inside this callback.
                QlinkLogicEngine.postTask(new Runnable() {
                    @Override
                    public void run() {
                        getMessageSender().sendCacheFiles(fromIp, fromPort);
                    }
                });
            } else if (5 == state) { //刷新心跳
                heartbeatCount = 0;
            }
        }
    }

    @Override
    public void onRecvDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin, String nick, int pairKey, long session) {
        // Only logs; the response to the dispose command changes no state.
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvDisposeUserCmdRsp: mState["
                + state + "], peerUin [" + peerUin + "], nick [" + nick + "],"
                + " fromIp[" + QlinkNetworkUtil.intToIp(fromIp) + "], fromPort["
                + fromPort + "],"
                + " ReadyTransfer[" + mReadyTransfer + "],"
                + " pairKey[" + pairKey + "]");
    }

    @Override
    public void onRecvExitCmd(int fromIp, short fromPort, long peerUin, int type) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvExitCmd, mState"
                + "[" + state + "],"
                + " mConnectUin[" + connectUin + "],"
                + " fromIp[" + QlinkNetworkUtil.intToIp(fromIp) + "],"
                + " fromPort[" + fromPort + "],"
                + " type[" + type + "]");
        // In state 1 the sender is only removed from contacts. In state 5, only an exit from
        // connectUin ends the connection, returning to state 1 with lastError 1.
        if (1 == state) {
            getContactMgr().remove(peerUin);
        } else if (5 == state) {
            if (peerUin == connectUin) {
                //停止验证定时器
                state = 1;
                lastError = 1;
                stopValidateTimer();
                //停止心跳timer
                stopHeartbeatTimer();
                getMessageStore().updateAllStatus(123);
                // Type 2 also sets the transfer status to -1, after status 123 has been written to
                // all messages.
                if (2 == type) {
                    getMessageStore().updateTransferStatus(-1);
                }
                engine.notifyDisconnected(connectUin);
                connectUin = 0;
            }
        }
    }

    @Override
    public void onRecvScanContactInfo(int fromIp, short fromPort, long peerUin, int mode, String nick, short port, int pairKey, int appType, long session) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvScanEndPoint, mState"
                + "[" + state + "],"
                + " fromIp[" + QlinkNetworkUtil.intToIp(fromIp) + "],"
                + " fromPort[" + fromPort + "],"
                + " pairKey[" + pairKey + "], appType[" + appType + "]");

        // A scan request must carry the local pair key and mode 0.
        if (pairKey != this.pairKey) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvScanContactInfo but pairKey is miss match. mPairKey="
                    + this.pairKey);
            return;
        }

        if (0 != mode) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvScanContactInfo mode is miss match. mode:" + mode);
            return;
        }

        // In state 1 the sender's appType is adopted and the sender is added with its advertised
        // port. Outside state 1, only a contact that is already known gets a reply.
        if (1 == state) {
            this.appType = appType;
            getContactMgr().add(peerUin, fromIp, fromPort, nick, port);

            getProtocolProcessor().sendScanContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 1, getPort(), pairKey, session);
        } else if (getContactMgr().contains(peerUin)) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvScanContactInfo is no discovering state. but resp it");
            getProtocolProcessor().sendScanContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 1, getPort(), pairKey, session);
        }
    }

    @Override
    public void onWifiApClosed(String ssid, int errCode) {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onDisabled,"
                + " ssid[" + ssid + "], errCode[" + errCode + "]");
        // Closing the access point returns to state 1 with lastError 3, whatever the previous
        // state was.
        state = 1;
        lastError = 3;
        engine.notifyConnectionClosed(ssid, errCode);
    }

    @Override
    public int getPeerAppType(String fromUin) {
        // A null or non-numeric string makes Long.valueOf throw, which is caught and mapped to 0.
        // An unlisted uin also gives 0.
        try {
            long Uin = Long.valueOf(fromUin);
            PeerEntry peer = peers.get(Uin);
            if (peer != null) {
                return peer.appType;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    @Override
    public int getAppType() {
        return appType;
    }

    /**
     * Inner, non-static class with one instance per listed uin. Discover packets and the
     * keep-alive tick change its fields in place without locking.
     */
    class PeerEntry {
        public long uin = 0;
        /**
         * IPv4 address packed in an int, which the logs format with QlinkNetworkUtil.intToIp.
         */
        public int ip = 0;
        public short port = 0;
        public String nick = null;
        public int pairKey = 0;
        public long session = 0;
        /**
         * Reset to 0 by discover packets and raised by one on each keep-alive tick.
         */
        public int missCount = 0;
        public int appType = 0;
    }
}
