/*
 * Shares the sending side's connection handling across subclasses, which supply onValidateTick and
 * drive state. Files go straight to connectUin's contact address in state 5 and are queued offline
 * in states 2 and 4. Two timers run on their own threads. A validate timer calls the subclass hook
 * every RETRY_INTERVAL. A heartbeat timer resends a connect request to connectIp and connectPort
 * each CONNECT_TIMEOUT while in state 5, and disconnects once heartbeatCount exceeds MAX_RETRY.
 * File-sync results from the peer go to the message sender, and stop() tells the peer, stops both
 * timers and every layer, and sets state 0.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.Timer;
import java.util.TimerTask;

public abstract class QlinkSendProcessor extends QlinkBaseProcessor{
  private static final String TAG = "QlinkSendProcessor";

  protected long connectUin = 0;
  /**
   * Heartbeats go to connectIp and connectPort, while sendFile and stop() look up connectUin's
   * address in the contact manager instead.
   */
  protected int connectIp = 0;
  protected short connectPort = 0;

  protected int heartbeatCount = 0;

  private Timer heartbeatTimer;
  private Timer validateTimer;
  /**
   * Counts ticks of the validate timer; startValidateTimer zeroes it.
   */
  protected int validateCount;

  public QlinkSendProcessor(QlinkLogicEngine engine2) {
    super(engine2);
  }

  @Override
  public void onRecvDone(final boolean bSuccessed, final int errCode, String url, String path,
                         int speed, int extra, long sessionId) {

    // Only avatar downloads are acted on here; any other completion is just logged.
    if (avatarTaskIds.contains(sessionId)) {
      avatarTaskIds.remove(sessionId);
      if (bSuccessed) {
        getContactMgr().setHeadPath(sessionId, path);
        engine.notifyHeadPathChanged(sessionId);
      }
    } else {
      QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvDone: successed["
          + bSuccessed + "] errCode[" + errCode + "], path[" + path + "], sessionId [" + sessionId + "]");
    }
  }

  @Override
  public void sendFile(QlAndQQInterface.SendFileInfos sendFileInfos) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "SendFile, State[" + state + "]");
    // In state 5 files go out live, in states 2 or 4 they are queued offline for connectUin, and
    // in any other state they are dropped after logging.
    if (5 == state) {
      getMessageSender().sendFilesConnected(connectUin, getContactMgr().getIp(connectUin), getContactMgr().getPort(connectUin), sendFileInfos);
    } else if (2 == state || 4 == state) {
      getMessageSender().sendFilesOffline(connectUin, sendFileInfos);
    } else {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "sendFiles: but State[" + state + "] is not connected or connecting");
    }
  }

  @Override
  public void onRecvFileSync(int fromIp, short fromPort, long peerUin, long sessionId, int status, int errCode) {
    getMessageSender().onFileResult(sessionId, status, errCode);
  }

  protected abstract void onValidateTick();

  /**
   * Allows at most one validate timer; the hook runs at once and then every RETRY_INTERVAL on the
   * timer thread.
   */
  protected synchronized void startValidateTimer() {
    if (null != validateTimer) {
    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startValidateTimer, but mValidateTimer is not null");
    return;
  }
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " startValidateTimer");

    validateCount = 0;

    validateTimer = new Timer();
    validateTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        onValidateTick();
      }
    }, 0, QlinkLogicEngine.RETRY_INTERVAL);
  }

  /**
   * Unlike startValidateTimer, this leaves heartbeatCount as it is, so any earlier count carries
   * over.
   */
  protected synchronized void startHeartbeatTimer() {
    if (null != heartbeatTimer) {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startHeartbeatTimer, but mHeartbeatTimer is not null");
      return;
    }

    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " startHeartbeatTimer");
    heartbeatTimer = new Timer();
    heartbeatTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        heartbeatCount++;

        // Each tick in state 5 checks the limit before sending. With MAX_RETRY 3 and no reset,
        // ticks 1 to 3 send and tick 4 calls onDisconnected(2) without sending.
        if (5 == state) {
          if (heartbeatCount > QlinkLogicEngine.MAX_RETRY) {
            onDisconnected(2);
            return;
          }
          // 发送 心跳包
          String nick = getSelfNickName();
          // The heartbeat is a connect request with mode 1, sent to the stored address.
          getProtocolProcessor().sendConnectContactInfo(connectIp, connectPort, connectUin, nick, 1,
              getPort(), pairKey, 0L);

        } else {
          QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, " HeartbeatTimer, but State[" + state + "] not connected, so stop HeartBeatTimer");
          stopHeartbeatTimer();
        }

      }
    }, 0, QlinkLogicEngine.CONNECT_TIMEOUT);
  }

  protected synchronized void stopHeartbeatTimer() {
    if (heartbeatTimer != null) {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "stopHeartbeatTimer");

      heartbeatTimer.cancel();
      heartbeatTimer = null;
    }
  }

  protected synchronized void stopValidateTimer() {
    if (validateTimer != null) {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "stopValidateTimer");

      validateTimer.cancel();
      validateTimer = null;
    }
  }

  @Override
  public boolean isSend() {
    return true;
  }

  @Override
  public void stop() {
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

    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "stop, mState[" + state + "]");

    // Only state 5 tells the peer, marks messages with status 116 and waits 500 ms for the exit to
    // go out; other states skip straight to teardown.
    if (5 == state) {
      getContactMgr().getIp(connectUin);
      getProtocolProcessor().sendExitCmd(getContactMgr().getIp(connectUin), getContactMgr().getPort(connectUin),
          1, 0L);

      getMessageStore().updateAllStatus(116);

      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    // Both timers stop before the protocol and native layers do, so no new tick starts after those
    // layers are stopped.
    stopValidateTimer();
    stopHeartbeatTimer();
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "stop, has send exitcmd");

    getProtocolProcessor().stop();
    getJniProxy().stop();
    getNetworkMgr().stop();

    engine.restoreNetworkInfo();
    // Setting state 0 last is what makes a second stop() return early.
    state = 0;
  }
}
