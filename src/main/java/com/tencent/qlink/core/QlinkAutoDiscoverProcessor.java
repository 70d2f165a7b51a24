/*
 * Runs one peer connection at a time over auto-discovery. start() begins the hotspot scan, the
 * transport on ports 9000 and 9001 and the protocol processor, in state 1. connectPeer sends
 * command 4 to any previous peer and joins the new peer's hotspot in state 2. onConnectSuccess
 * then moves to state 4 with a fresh pairKey and a validate timer sending command 0, and a mode 1
 * response moves to state 5 with a heartbeat timer sending command 3. Busy or disconnect messages
 * return to state 1, failures and lost heartbeats end in state 8 with the engine notified, and
 * timer and callback threads share state, connectUin, connectIp and pairKey.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.QLog;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkAutoDiscoverProcessor extends QlinkBaseProcessor {
    /**
     * The peer being connected, or 0 for none; every receive handler drops messages whose peerUin
     * differs from it.
     */
    protected long connectUin = 0;
    /**
     * Set by connectPeer; reportConnectWifi measures elapsed seconds from it.
     */
    protected long connectStartTime = 0;
    /**
     * Set on connect success and replaced by the gateway address on every validate tick; all
     * command 0, 3 and 4 sends go to it.
     */
    protected int connectIp = 0;

    private Timer validateTimer = null;//认证用
    private Timer connKeepTimer = null;//心跳包
    /**
     * Counts heartbeat ticks since the last matching response; onRecvAutoDiscoverInfoRsp resets it
     * to 0.
     */
    private int connKeepCount = 0;//心跳包的次数计数
    private int validateCount = 0;

    public QlinkAutoDiscoverProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    @Override
    public boolean isSend() {
        return false;
    }

    @Override
    public void onConnectSuccess(int ipOfRemote) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "onConnectSuccess, mState[" + state +
                "], peerIp[" + QlinkNetworkUtil.intToIp(ipOfRemote) + "]");
        // Only state 2 reacts; a success in any other state is just logged.
        switch (state) {
            case 2: {
                reportConnectWifi(true, 0);
                this.connectIp = ipOfRemote;

                state = 4;

                // Each connection attempt gets a new pairKey, which the validate, heartbeat and
                // disconnect sends carry.
                pairKey = QlinkUtil.randomPositiveInt();

                startValidateTimer();
            }
            break;
        }
    }


    @Override
    public void onDisconnected(int reason) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "onDisconnected, mState[" + state + "]");

        // From states 2, 4 or 5 the engine gets the peer uin before it is cleared. Timers are not
        // stopped here; a running timer stops itself on its next tick because the state no longer
        // matches.
        switch (state) {
            case 2:
            case 5:
            case 4: {
                engine.notifyDisconnected(this.connectUin);

                state = 8;
                lastError = reason;
                connectUin = 0;
            }
            break;
        }
    }

    @Override
    public void onConnectFailed(int reason) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "onConnectFailed, mState[" + state + "], errCode[" + reason + "]");
        // In state 1 only the peer is forgotten. In states 2 and 4 the failure is reported and
        // lastError is set to 5 whatever the reason; the validate timer, which calls this with 0,
        // stops itself on its next tick.
        switch (state) {
            case 1: {
                this.connectUin = 0;
            }
            break;
            case 2://刚刚发起链接
            case 4: {
                reportConnectWifi(false, reason);

                stopConnKeepTimer();
                this.connectUin = 0;
                engine.notifyConnectedFailed(reason);

                state = 8;
                lastError = 5;
            }
            break;
        }

    }

    @Override
    public void connectPeer(long peerUin) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "connect, mState[" + state + "], peerUin[" + peerUin + "]");

        // A repeat request for the peer already in state 2, 4 or 5 is ignored, so the attempt in
        // progress is not restarted.
        if (connectUin == peerUin) {
            if (2 == state || 4 == state ||
                    5 == state) {//已经发起链接

                QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "connecting or connected");
                return;
            }
        }

        // A previous peer, in any state, is sent command 4 at the last known connectIp before the
        // new attempt replaces connectUin.
        if (0 != connectUin) {
            //先断开已有的连接
            String nick = getSelfNickName();
            getProtocolProcessor().sendAutoDiscoverInfo(connectIp, (short) 0, connectUin, nick,
                    pairKey, 4, 0);
        }

        try {
            // Blocks the calling thread for 600 ms on every call, also when no command 4 was sent.
            Thread.sleep(600);
        } catch (Exception e) {

        }

        // Both timers of the previous attempt are cancelled here rather than left to notice the
        // state change on their next tick.
        stopValidateTimer();
        stopConnKeepTimer();


        state = 2;

        this.connectUin = peerUin;

        // The outcome arrives later through onConnectSuccess or onConnectFailed.
        String ssid = getContactMgr().getSsid(peerUin);
        connectStartTime = System.currentTimeMillis();
        getNetworkMgr().connectHotspot(ssid,false);
    }

    @Override
    public void start() {

        getNetworkMgr().scanUserByHotspot();

        // The transport starts with the local uin, ports 9000 and 9001 and the notifier, before
        // the protocol processor and before the state becomes 1.
        getJniProxy().start(getLocalUin(), (short) 9000, (short) 9001, getJniNotifier());

        getProtocolProcessor().start();

        state = 1;
    }

    @Override
    public void stop() {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "stop, mState[" + state + "]");

        stopValidateTimer();
        stopConnKeepTimer();

        // Command 4 goes through the protocol processor, so it is sent, and the 600 ms wait taken,
        // before that processor and the transport are stopped.
        if (5 == state || 4 == state) {
            String nick = getSelfNickName();
            getProtocolProcessor().sendAutoDiscoverInfo(connectIp, (short) 0, connectUin, nick,
                    pairKey, 4, 0);
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        getProtocolProcessor().stop();
        getJniProxy().stop();

        // Unlike stopForNext, which uses weakStop, this stops the network manager fully; both end
        // with state 0 and no peer.
        getNetworkMgr().stop();

        state = 0;

        connectUin = 0;
    }

    @Override
    public void onRecvAutoDiscoverInfoRsp(int peerIp, short peerPort, long peerUin, int mode,
                                                String name, int peerPairKey, long seqNum) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose,
                "onRecvAutoDiscoverInfoRsp: mode[" + mode + "] mState[" + state + "], mConnectUin[" + connectUin +
                        "], peerUin [" + peerUin + "], nick [" + name + "]" +
                        ", fromIp[" + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort[" + peerPort + "], pairKey[" + peerPairKey + "]");

        if (peerUin != this.connectUin) {//如果不是当前的设备，就不处理
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelDetail, "onRecvConnectContactInfoRsp: peerUin[" +
                        peerUin + "] not equels connect uin[" + this.connectUin + "]");
            }
            return;
        }

        // Any response from the current peer ends validation, whatever its mode.
        stopValidateTimer();

        // Mode 2 returns to state 1 and reports the peer busy; connectUin is left set here, so
        // later messages from this peer still pass the filter above.
        if (2 == mode) {
            this.state = 1;
            stopValidateTimer();
            stopConnKeepTimer();
            engine.notifyConnectedPeerBusy();
        } else if (1 == mode) {
            // Mode 1 moves only state 4 to 5, so a repeat mode 1 response in state 5 just resets
            // the miss count below; the contact is stored with the sender's address and name.
            if (4 == this.state) {
                this.state = 5;
                startConnKeepTimer();
                getContactMgr().updateOrAdd(peerUin, peerIp, peerPort, name, (short) 0);
                engine.notifyConnected(peerUin, name);
            }
        }
        // Every matching response, replies to heartbeats included, restarts the heartbeat miss
        // count.
        connKeepCount = 0;
    }

    @Override
    public void onRecvAutoDiscoverInfo(int peerIp, short peerPort, long peerUin, String name,
                                                     int peerPairKey, int cmd, int appType, long seqNum) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "onRecvAutoDiscoverInfo: mode[" + cmd +
                "] mState[" + state + "], mConnectUin[" + connectUin +
                "], peerUin [" + peerUin + "], nick [" + name + "]" +
                ", fromIp[" + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort[" + peerPort + "], pairKey[" + peerPairKey + "]" +
                ", appType[" + appType + "]");
        if (peerUin != connectUin) {//如果不是当前的设备，就不处理
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelDetail, "onRecvAutoDiscoverInfo: peerUin[" +
                        peerUin + "] not equels connect uin[" + connectUin + "]");
            }
            return;
        }

        // Commands 2 and 4 both cancel the timers, return to state 1 and clear the peer; other
        // commands change nothing.
        if (2 == cmd) {
            stopValidateTimer();
            stopConnKeepTimer();
            state = 1;
            connectUin = 0;
            engine.notifyConnectedPeerBusy();
        } else if (4 == cmd) {
            stopValidateTimer();
            stopConnKeepTimer();
            state = 1;
            // The uin is saved before being cleared so the engine is told which peer disconnected.
            long tmp = connectUin;
            connectUin = 0;
            engine.notifyDisconnected(tmp);
        }
    }

    @Override
    public void onRecvDisposeUserCmd(int peerIp, short peerPort, long peerUin, String name, int peerPairKey, int event, int newPairKey, long seqNum) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose,
                "onRecvDisposeUserCmd:  mState[" + state + "], mConnectUin[" + connectUin +
                        "], peerUin [" + peerUin + "], nick [" + name + "]" +
                        ", fromIp[" + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort[" + peerPort + "], pairKey[" + peerPairKey + "]");
        if (peerUin != this.connectUin) {//如果不是当前的设备，就不处理
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelDetail, "onRecvDisposeUserCmd: peerUin[" +
                        peerUin + "] not equels connect uin[" + this.connectUin + "]");
            }
            return;
        }

        // Only states 4 and 5 handle this command. The reply is sent in both branches, echoing the
        // sender's pairKey and seqNum, while the engine is told only when the new pairKey is
        // non-zero and an SSID is known for the peer.
        if (5 == state || 4 == state) {
            String ssidByte = getSsid(peerUin);
            if (0 != newPairKey && null != ssidByte) {
                Bundle values = new Bundle();
                values.putInt("_new_pair_key", newPairKey);
                values.putString("_nick_", name);
                values.putString("_ssid_", ssidByte);

                // The timers stop before the engine is told, but the state stays as it was.
                stopValidateTimer();
                stopConnKeepTimer();

                engine.notifyDisposeUser(peerUin, event, values);
            } else {
                QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelDetail, "onRecvDisposeUserCmd: err newPairKey["
                        + newPairKey + "] ssid[" + ssidByte + "]");
            }

            getProtocolProcessor().sendDisposeUserCmdRsp(peerIp, peerPort, peerUin, getSelfNickName(), peerPairKey, seqNum);
        }
    }

    @Override
    public void onPeersAdded(Set<Long> device) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "onUserCome, mState[" + state + "], uins num[" + device.size() + "]");
        // An empty added set is not forwarded, while onPeersLeft forwards any set, empty ones
        // included.
        if (device.size() == 0) {
            return;
        }
        engine.notifyDiscovered(device);
    }

    @Override
    public void onPeersLeft(Set<Long> device) {
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "onUserGone, mState[" + state + "], uins num[" + device.size() + "]");

        engine.notifyDisappeared(device);

    }

    public String getSsid(long peerUin) {
        return getContactMgr().getSsid(peerUin);
    }

    @Override
    public void onPeerNames(Map<Long, String> devices) {
        getContactMgr().updatePeerNames(devices);
    }

    @Override
    public void stopForNext(long uin) {
        // Always tears down protocol, transport and wifi and ends in state 0. If the next peer
        // is not the current one, the current peer is first sent command 4.
        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "stopForNext, mState[" + state + "], peerUin[" + uin + "]");

        stopValidateTimer();
        stopConnKeepTimer();

        if (5 == state || 4 == state) {
            // For example, stopForNext with the current connectUin sends nothing and skips the
            // wait.
            if (connectUin != uin) {//如果不是断开当前链接，那么就通知那边断开。
                String nick = getSelfNickName();
                getProtocolProcessor().sendAutoDiscoverInfo(connectIp, (short) 0, connectUin, nick,
                        pairKey, 4, 0);
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        getProtocolProcessor().stop();
        getJniProxy().stop();
        getNetworkMgr().weakStop();

        state = 0;

        connectUin = 0;
    }


    /**
     * Sends command 0 at once and then every 2000 ms while in state 4, refreshing connectIp from
     * the gateway IP on each tick. Ticks at counts 0..10 send, giving 11 sends; the 12th tick, at
     * 22 s, fails the connect, and the next tick stops the timer because the state is no longer 4.
     * A second start while the timer runs is logged and ignored.
     */
    protected synchronized void startValidateTimer() {
        if (validateTimer != null) {
            QlinkAppUtil.Log.error("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "startValidateTimer, but mValidateTimer is not null");
            return;
        }
        QlinkAppUtil.Log.info("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, " startValidateTimer");

        validateCount = 0;

        validateTimer = new Timer();
        TimerTask waitValidateTask = new TimerTask() {
            public void run() {

                if (4 != state) {
                    QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, " ValidateTimer, but State[" + state + "] not connecting, so stop ValidateTimer");
                    stopValidateTimer();
                    return;
                }

                String nick = getSelfNickName();
                // The gateway replaces the address from onConnectSuccess, so later heartbeat and
                // command 4 sends also go to the gateway.
                connectIp = getNetworkMgr().getGateway();

                if (validateCount > 10) {
                    QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "validate try["+validateCount+"], but failed");
                    onConnectFailed(0);
                } else {
                    validateCount++;
                    getProtocolProcessor().sendAutoDiscoverInfo(connectIp, (short) 0, connectUin, nick,
                            pairKey, 0, 0);
                }

            }
        };
        validateTimer.schedule(waitValidateTask, 0, 2000);
    }

    /**
     * The null check turns repeated calls into no-ops. Calling it from inside the timer's own task
     * is allowed, because Timer.cancel there lets the running task finish as the last one.
     */
    protected synchronized void stopValidateTimer() {
        if (null != validateTimer) {
            QlinkAppUtil.Log.info("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "stopValidateTimer");
            validateTimer.cancel();
            validateTimer = null;
        }
    }

    /**
     * The first heartbeat goes out at once and then every CONN_KEEP_PERIOD ms. The count is raised
     * before the check, so with a maximum of N and no replies, ticks 1 to N send command 3 and
     * tick N+1 calls onDisconnected(2); the tick after that stops the timer since the state is 8.
     */
    protected synchronized void startConnKeepTimer() {
        if (connKeepTimer != null) {
            QlinkAppUtil.Log.error("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "startConnKeepTimer, but connKeepTimer is not null");
            return;
        }
        QlinkAppUtil.Log.info("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, " startConnKeepTimer");
        connKeepTimer = new Timer();
        TimerTask heardbeatTask = new TimerTask() {
            @Override
            public void run() {
                connKeepCount++;
                if (5 == state) {
                    if (connKeepCount > QlinkLogicEngine.CONN_KEEP_MAX_COUNT) {
                        onDisconnected(2);
                    } else {
                        String nick = getSelfNickName();
                        getProtocolProcessor().sendAutoDiscoverInfo(connectIp, (short) 0, connectUin, nick,
                                pairKey, 3, 0);
                    }
                } else {
                    QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, " ConnKeepTimer, but State[" + state + "] not connected, so stop ConnKeepTimer");
                    stopConnKeepTimer();
                    return;
                }
            }
        };
        connKeepTimer.schedule(heardbeatTask, 0, QlinkLogicEngine.CONN_KEEP_PERIOD);
    }

    protected synchronized void stopConnKeepTimer() {
        if (null != connKeepTimer) {
            QlinkAppUtil.Log.info("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "stopConnKeepTimer");
            connKeepTimer.cancel();
            connKeepTimer = null;
        }
    }

    private void reportConnectWifi(boolean suc, int errCode) {

        // Elapsed time is cut to whole seconds, so 2999 ms gives 2; a failure from state 4 also
        // counts the validation time since connectPeer.
        long timeUsed = System.currentTimeMillis() - connectStartTime;
        timeUsed /= 1000;

        QlinkAppUtil.Log.debug("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.levelVerbose, "reportConnectWifi, selfUin["
                + getLocalUin() + ", peerUIn[" + connectUin + "], created[" + suc + "], errCode[" + errCode +
                "], timeUsed[" + timeUsed + "], origMobiledataEnabled[" + engine.isMobileDataEnabled() +
                "], origWifiEnabled[" + engine.isWifiEnabled() + "]");

        QlinkLogicEngine.reportConnectWifi(String.valueOf(getLocalUin()), String.valueOf(connectUin), suc,
                errCode, (int) timeUsed, engine.isMobileDataEnabled(), engine.isWifiEnabled());

    }

    @Override
    public int getAppType() {
        return 27;
    }

}
