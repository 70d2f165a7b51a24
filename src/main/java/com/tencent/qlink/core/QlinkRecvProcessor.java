/*
 * Holds the receiving side's shared connection logic. start() creates a hotspot from the
 * subclass's getSsid, starts the native and protocol layers and sets state 1. A connect request
 * carrying the right pairKey in state 1 records the peer in connectUin, sets state 5 and starts a
 * heartbeat timer, and a file list then sets state 7. Each further connect request from that peer
 * clears the heartbeat counter; if more than MAX_RETRY ticks pass without one, the link is
 * dropped. Exit commands, disconnects and no-space events lead back to state 1, to state 8 or into
 * stop(), which reports the session, tells the peer, tears down every layer and sets state 0.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class QlinkRecvProcessor extends QlinkBaseProcessor{
  private static final String TAG = "QlinkRecvProcessor";

  /**
   * Peer whose connect request was accepted, with 0 meaning none. It is cleared on falling back to
   * state 1 but kept on reaching state 8, so stop() can still report it.
   */
  protected long connectUin = 0;

  /**
   * Heartbeat ticks since the peer last sent a connect request; it is reset on acceptance and by
   * every connect request from that peer.
   */
  protected int heartbeatCount = 0;
  private Timer heartbeatTimer;
  /**
   * Set in start() so onCreateResult can report how many whole seconds creating the hotspot took.
   */
  private long createTime = 0;
  /**
   * Set by onNoSpace so that the next stop() sends exit reason 2 instead of 1; stop() clears it
   * once past its state-0 check.
   */
  private boolean noSpaceStop = false;

  public QlinkRecvProcessor(QlinkLogicEngine engine2) {
    super(engine2);
  }

  @Override
  public void onCloseMobileData(boolean success) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onCloseMobileData, bSuccess[" + success + "]");
    engine.notifyMobileDataClosed(success);
  }

  @Override
  public void onRecvDone(final boolean bSuccessed, final int errCode, String url, String path,
                         int speed, int extra, long sessionId) {

    // Avatar downloads share this callback: on success they update the contact's head path, and
    // they never reach the message receiver or the peer.
    if (avatarTaskIds.contains(sessionId)) {
      avatarTaskIds.remove(sessionId);
      if (bSuccessed) {
        getContactMgr().setHeadPath(sessionId, path);
        engine.notifyHeadPathChanged(sessionId);
      }
      return;
    }

    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvDone: successed["
        + bSuccessed + "] errCode[" + errCode + "], path[" + path + "], sessionId [" + sessionId + "]");

    // Read before the receiver handles the completion. Thumbnail downloads get no file-sync reply,
    // while other files are acknowledged with status 1 on success and 2 on failure.
    boolean bFound = getMessageReceiver().isThumbTask(sessionId);

    getMessageReceiver().onRecvDone(bSuccessed, errCode, url, path, speed, extra, sessionId);

    if (!bFound) {
      int status = bSuccessed ? 1 : 2;

      getProtocolProcessor().sendFileSyncCmd(getContactMgr().getIp(connectUin), getContactMgr().getPort(connectUin), getLocalUin(), sessionId,
          status, errCode, 0L);
    }
  }

  @Override
  public void onNoSpace(Bundle bundle) {
    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onNoSpace,  mIsNoSpaceStop:" + noSpaceStop);
    noSpaceStop = true;

    // stop() is posted to the engine rather than called here, and noSpaceStop is already set so
    // that the stop sends exit reason 2.
    QlinkLogicEngine.postTask(new Runnable() {
      @Override
      public void run() {
        stop();
      }
    });

    QlinkLogicEngine eng = engine;
    if (null != eng) {
      eng.notifyBundle(bundle);
    }
  }

  @Override
  public void onRecvExitCmd(int peerIp, short peerPort, long peerUin, int reason) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvExitCmd, mState[" + state + "], mConnectUin["
        + connectUin + "], fromIp[" + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort["
        + peerPort + "], type[" + reason + "]");

    // In state 5 only the connected peer can end the link, which returns to state 1 with
    // connectUin cleared. In state 7 any exit command ends the session in state 8 and marks all
    // messages with status 123.
    if (5 == state
        && peerUin == connectUin) {
      state = 1;
      lastError = 1;
      stopHeartbeatTimer();

      engine.notifyDisconnected(connectUin);
      connectUin = 0;
    } else if (7 == state) {
      state = 8;
      lastError = 1;
      stopHeartbeatTimer();

      getMessageStore().updateAllStatus(123);
      engine.notifyDisconnected(connectUin);
    }
  }

  @Override
  public void onRecvConnectContactInfo(int fromIp, short fromPort, long peerUin, int mode, String peerNick, short peerWebPort,
                                int pairKeyEcho, long peerSessionKey) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfo, mState[" + state + "], fromIp[" + QlinkNetworkUtil.intToIp(fromIp)
        + "], fromPort[" + fromPort + "], pairKey[" + pairKeyEcho + "]");
    // Requests without our pairKey are dropped unanswered in every state.
    if (pairKeyEcho != pairKey) {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfo but pairKey is miss match. mPairKey=" + pairKey);
      return;
    }

    // The first matching request in state 1 is accepted. heartbeatCount is zeroed before the timer
    // starts, so the new link gets the full MAX_RETRY ticks.
    if (1 == state) {

      getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 0,
          getPort(), pairKeyEcho, peerSessionKey);

      connectUin = peerUin;
      state = 5;
      getContactMgr().updateOrAdd(peerUin, fromIp, fromPort, peerNick, peerWebPort);
      heartbeatCount = 0;
      startHeartbeatTimer();
      engine.notifyConnectAccepted(peerUin);
      
    } else if (8 == state){
      if (peerUin == connectUin) {
        heartbeatCount = 0;

        getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 0,
            getPort(), pairKey, peerSessionKey);

      } else {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfo: but has connected with[" + connectUin + "]");

        getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 2,
            getPort(), pairKey, peerSessionKey);
      }
    } else if (5 == state || 7 == state){
      if (peerUin == connectUin) {
        heartbeatCount = 0;

        getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 0,
            getPort(), pairKey, peerSessionKey);

      } else {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfo: but has connected with[" + connectUin + "]");

        getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 2,
            getPort(), pairKey, peerSessionKey);
      }
    } else {
      if (peerUin == connectUin) {
        heartbeatCount = 0;

        getProtocolProcessor().sendConnectContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 0,
            getPort(), pairKey, peerSessionKey);
      }
    }
  }

  @Override
  public void onWifiApClosed(String ssid, int errorCode) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onDisabled, ssid[" + ssid + "], errCode[" + errorCode + "]");
    // Applies in every state, and neither stops the heartbeat timer nor clears connectUin.
    state = 1;
    lastError = 3;
    engine.notifyConnectionClosed(ssid, errorCode);
  }

  @Override
  public void onCreateResult(boolean bSuccess, String ssid, int errCode) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onCreateResult, bSuccess[" + bSuccess + "], ssid["
        + ssid + "], errCode[" + errCode + "]");

    // Seconds since start(), truncated, so 1,999 ms gives 1.
    int timeUsed = (int) ((System.currentTimeMillis() - createTime)/1000);

    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "reportCreateAP, selfUin["
        + getLocalUin() + ", peerUin[" + connectUin
        + "], created[" + bSuccess + "], errCode[" + errCode + "], timeUsed[" + timeUsed
        + "], origMobiledataEnabled[" + engine.isMobileDataEnabled()
        + "], origWifiEnabled[" + engine.isWifiEnabled() + "]");

    QlinkLogicEngine.reportCreateAp(String.valueOf(getLocalUin()), String.valueOf(connectUin), bSuccess, errCode, timeUsed,
                             engine.isMobileDataEnabled(), engine.isWifiEnabled());

    if (!bSuccess) {
      state = 1;
      lastError = 4;
    }

    engine.notifyCreateApResult(bSuccess, ssid, errCode);
  }

  @Override
  public void onRecvFileList(int ip, short port, final long peerUin, ArrayList<QlinkMessage.NBFileSendInfo> list, long sessionId) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onReceiveFileMsgs");

    // Any file list moves to state 7, whatever the current state or sender.
    state = 7;
    getMessageReceiver().onFileSendInfos(ip, port, peerUin, list);
  }

  @Override
  public void onDisconnected(int reason) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onDisconnected, mState[" + state + "]");
    // Mirrors onRecvExitCmd without a peer check: state 5 goes back to 1 and drops connectUin,
    // state 7 ends in 8 with status 122, and other states are ignored. The heartbeat timer calls
    // it with reason 2.
    if (5 == state) {
      state = 1;
      lastError = reason;
      stopHeartbeatTimer();

      engine.notifyDisconnected(connectUin);
      connectUin = 0;

    } else if (7 == state) {
      state = 8;
      lastError = reason;
      stopHeartbeatTimer();

      getMessageStore().updateAllStatus(122);
      engine.notifyDisconnected(connectUin);
    }
  }

  @Override
  public void onRecvScanContactInfo(int fromIp, short fromPort, long peerUin, int mode, String peerNick, short peerWebPort,
                                 int pairKeyEcho, int appType, long peerSessionKey) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvScanContactInfo, mState[" + state + "], fromIp[" + QlinkNetworkUtil.intToIp(fromIp)
        + "], fromPort[" + fromPort + "], pairKey[" + pairKeyEcho + "], appType[" + appType +"]");

    if (pairKeyEcho != pairKey) {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvScanContactInfo but pairKey is miss match. mPairKey=" + pairKey);
      return;
    }

    // Scan requests with a matching key are answered in any state, even with no peer held or a
    // different one held.
    getProtocolProcessor().sendScanContactInfoRsp(fromIp, fromPort, peerUin, getSelfNickName(), 0, getPort(), pairKey, peerSessionKey);

  }

  protected synchronized void startHeartbeatTimer() {
    // Allows at most one heartbeat timer; callers reset heartbeatCount themselves.
    if (null != heartbeatTimer) {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startheartbeatTimer, but mScanTimer is not null");
      return;
    }

    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " startheartbeatTimer");

    heartbeatTimer = new Timer();
    heartbeatTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The first run is immediate, so the count is 1 right after start. With MAX_RETRY 3 and no
        // keepalives, the fourth run, three CONNECT_TIMEOUT periods later, calls
        // onDisconnected(2).
        heartbeatCount++;

        // Leaving states 5 and 7 by any path stops the timer at its next tick.
        if (5 != state
            && 7 != state) {
          stopHeartbeatTimer();

        } else {
          if (heartbeatCount > QlinkLogicEngine.MAX_RETRY) {
            onDisconnected(2);
            return;
          }
        }
      }
    }, 0/*start immediately*/, QlinkLogicEngine.CONNECT_TIMEOUT);
  }

  protected synchronized void stopHeartbeatTimer() {
    if (heartbeatTimer != null) {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "stopHeartbeatTimer");

      heartbeatTimer.cancel();
      heartbeatTimer = null;
    }
  }

  abstract protected String getSsid();

  @Override
  public void start() {
    createTime = System.currentTimeMillis();

    String ssid = getSsid();
    // A missing SSID is reported as a failed hotspot creation with error 21 and nothing is
    // started, leaving state as it was.
    if (ssid == null) {
      onCreateResult(false, "", 21);
      return;
    }

    // Hotspot creation is requested first, and state 1 is set only after every layer has been
    // started.
    getNetworkMgr().createHotspot(ssid);

    getJniProxy().start(getLocalUin(), (short) 9000, (short) 9001, getJniNotifier());
    getProtocolProcessor().start();
    state = 1;
    lastError = 0;
  }

  @Override
  public boolean isSend() {
    return false;
  }

  @Override
  public void stop() {
    // State 0 means the processor is already stopped, so repeated calls do nothing and the session
    // is reported only once.
    if (0 == state) {
      QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "stop, but had stop!");
      return;
    }

    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "reportSession, selfUin[" + getLocalUin()
        + ", peerUin[" + connectUin + "], isSend[" + isSend() + "], state[" + state + "], StateReason["
        + lastError + "], transferedSize[" + getMessageStore().getSumSize() + "], transferedTime[" + getMessageStore().getSumSeconds()
        + "], aveSpeed[" + getMessageStore().getAveSpeed() + "]");

    QlinkLogicEngine.reportSessionEnd(String.valueOf(getLocalUin()), String.valueOf(connectUin), isSend(), state, lastError,
            getMessageStore().getSumSize(), getMessageStore().getSumSeconds(), getMessageStore().getAveSpeed());

    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "stop, mState[" + state + "] mIsNoSpaceStop[" + noSpaceStop + "]");

    // Exit reason is 1 normally and 2 when the stop came from onNoSpace.
    int reason = 1;
    if (noSpaceStop) {
      noSpaceStop = false;
      reason = 2;
    }

    // The peer is told only in states 5 and 7; from state 7 all messages are also marked with
    // status 116.
    if (5 == state) {
      getContactMgr().getIp(connectUin);
      getProtocolProcessor().sendExitCmd(getContactMgr().getIp(connectUin), getContactMgr().getPort(connectUin), reason, 0L);

    } else if (7 == state) {
      getContactMgr().getIp(connectUin);
      getProtocolProcessor().sendExitCmd(getContactMgr().getIp(connectUin), getContactMgr().getPort(connectUin), reason, 0L);

      getMessageStore().updateAllStatus(116);
    }
    stopHeartbeatTimer();

    // Gives the exit command 500 ms before the protocol and native layers are shut down; an
    // interrupt only shortens the wait.
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "stop, has send exitcmd");
    getProtocolProcessor().stop();
    getJniProxy().stop();
    getNetworkMgr().stop();

    // Network settings are restored after every layer has stopped, and only then is state 0 set.
    engine.restoreNetworkInfo();
    state = 0;
  }
}
