/*
 * Joins a hotspot named through setSsid and then looks for the peer on that network, tracking
 * progress in discoveringSubState alongside the inherited state. start() sets state 1 and
 * sub-state 2 and asks the network manager to join the SSID. onConnectSuccess then moves to
 * sub-state 3 and starts a timer that sends scan requests to the address it received, while
 * onConnectFailed ends the attempt in state 8. A scan reply that echoes pairKey from connectUin
 * sets sub-state 5 and stops the timer, and too many unanswered scans end in state 8 with
 * sub-state 6. Each outcome of joining the network is reported through reportConnectWifi, timed
 * from start().
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

/*
  设置discovering的子状态，以确认连接对方。
 */
public class QlinkRecvFromAndroidProcessor extends QlinkRecvProcessor {
  private static final String TAG = "QlinkRecvFromAndroidProcessor";

  /**
   * Hotspot name to join; start() fails with -101 while it is null, and stop() clears it, so
   * setSsid must be called again before each restart.
   */
  private String ssid;
  /**
   * Address that scan requests go to; it stays 0 until onConnectSuccess stores one, and
   * scanContact replaces a 0 with the gateway address.
   */
  private int connectIp = 0;

  private Timer scanTimer = null;
  /**
   * Number of scan requests sent since the timer last started; startScanTimer resets it to 0.
   */
  private int scanTryCount = 0;

  /**
   * Set by start() so that reportConnectWifi can report the whole seconds spent joining the
   * network.
   */
  private long createTime2 = 0;
  /**
   * Sub-state within state 1: 2 after the join is requested, 3 while scanning and 5 once the peer
   * has answered. The values 4 and 6 are the failure markers set by start(), onConnectFailed and
   * onScanTimeout, and stop() returns it to 0.
   */
  private int discoveringSubState = 0;

  public QlinkRecvFromAndroidProcessor(QlinkLogicEngine engine2) {
    super(engine2);
  }

  @Override
  public void setSsid(String ssid2) {
    ssid = ssid2;
  }

  @Override
  protected String getSsid() {
    return ssid;
  }

  @Override
  public void start() {
    // A fresh random session id is drawn for each attempt before the SSID check, so even a failed
    // start has one.
    sessionId = Math.abs(new SecureRandom().nextInt());
    createTime2 = System.currentTimeMillis();

    // Without an SSID the attempt fails at once: the engine is notified and neither the native
    // layer nor the network join is started.
    if (ssid == null) {
      engine.notifyConnectedFailed(-101);
      state = 8;
      lastError = 7;
      discoveringSubState = 4;
      return;
    }

    // The native layer starts before state 1 is set, on the same ports 9000 and 9001 that the
    // hotspot-creating start() of QlinkRecvProcessor uses.
    getJniProxy().start(getLocalUin(), (short) 9000, (short) 9001, getJniNotifier());
    // State 1 with sub-state 2 is the only state that onConnectFailed and onConnectSuccess act on, so
    // the Wi-Fi result must arrive after this point.
    state = 1;
    discoveringSubState = 2;
    lastError = 0;
    getNetworkMgr().connectHotspotDirectly(ssid);
  }

  @Override
  public void stop() {
    super.stop();
    // These resets run even when super.stop() returns early for state 0, so a stopped processor
    // always needs setSsid before its next start().
    discoveringSubState = 0;
    ssid = null;
  }

  @Override
  public void onRecvDisposeUserCmd(int peerIp, short peerPort, long peerUin, String peerNick, int peerPairKey,
                                   int cmdValue, int pairKeyEcho, long peerSessionKey) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvDisposeUserCmd:  mState[" + state + "], mConnectUin["
        + connectUin + "], peerUin [" + peerUin + "], fromIp[" + QlinkNetworkUtil.intToIp(peerIp) + "], fromPort["
        + peerPort + "], pairKey[" + peerPairKey + "]");

    // A mismatch is only logged; this processor takes no further action on the command either way.
    if (pairKeyEcho != this.pairKey) {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvDisposeUserCmd but pairKey is miss match. mPairKey="
          + this.pairKey);
    }
  }

  @Override
  public void onRecvScanContactInfoRsp(int peerIp, short peerPort, long peerUin, int peerFlags, String peerNick, short peerWebPort,
                         int pairKeyEcho, long peerSessionKey) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfoRsp: mode[" + peerFlags + "] mState[" + state
        + "], mConnectUin[" + connectUin + "], peerUin [" + peerUin + "], fromIp[" + QlinkNetworkUtil.intToIp(peerIp)
        + "], fromPort[" + peerPort + "], pairKey[" + pairKeyEcho + "], mDiscovringSubState[" + discoveringSubState + "]");

    // Only a scan reply that carries our pairKey and comes from connectUin ends the scan; any other
    // reply is ignored and scanning goes on.
    if (pairKeyEcho != this.pairKey) {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "onRecvConnectContactInfoRsp but pairKey is miss match. mPairKey="
          + this.pairKey);
      return;
    }

    if (peerUin != connectUin) {
      QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelDetail, "onRecvConnectContactInfoRsp: peerUin[" + peerUin
          + "] not equels connect uin[" + connectUin + "]");
      return;
    }

    // Sub-state 5 also makes any scan tick that is already running take the non-sending branch of
    // scanContact.
    discoveringSubState = 5;
    stopScanTimer();
  }

  private void onScanTimeout() {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onScanContactTimerOut, mState[" + state + "], mDiscovringSubState[" + discoveringSubState + "]");
    // Acts only while scanning, so a late tick after success or failure changes nothing.
    if (1 == state
        && 3 == discoveringSubState) {
      // This runs inside the timer's own task by way of scanContact; Timer.cancel lets that run
      // finish but schedules no further runs.
      stopScanTimer();

      reportConnectWifi(false, 0); // 上报连接ap结果

      state = 8;
      lastError = 8;
      discoveringSubState = 6;

      // Unlike onConnectFailed, this path passes 0 to the engine rather than a Wi-Fi error code.
      engine.notifyConnectedFailed(0);
    }
  }

  private void reportConnectWifi(boolean connected, int errCode) {
    // Integer division truncates, so 2,500 ms since start() gives 2.
    int timeUsed = (int) ((System.currentTimeMillis() - createTime2) / 1000);

    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "reportConnectWifi, selfUin["
        + getLocalUin() + ", peerUIn[" + connectUin
        + "], created[" + connected + "], errCode[" + errCode + "], timeUsed[" + timeUsed
        + "], origMobiledataEnabled[" + engine.isMobileDataEnabled()
        + "], origWifiEnabled[" + engine.isWifiEnabled() + "]");

    QlinkLogicEngine.reportConnectWifi(String.valueOf(getLocalUin()), String.valueOf(connectUin), connected, errCode, timeUsed,
        engine.isMobileDataEnabled(), engine.isWifiEnabled());
  }

  @Override
  public void onConnectFailed(int errorCode) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onConnectFailed, mState[" + state + "], errCode[" + errorCode + "], mDiscovringSubState[" + discoveringSubState + "]");
    // Only a failure that arrives while the join is still pending counts; later or repeated
    // callbacks are ignored.
    if (1 == state
        && 2 == discoveringSubState) {
      reportConnectWifi(false, errorCode); // 上报连接ap结果

      state = 8;
      lastError = 5;
      discoveringSubState = 4;

      engine.notifyConnectedFailed(errorCode);
    }
  }

  @Override
  public void onConnectSuccess(int ip) {
    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "onConnectSuccess, mState[" + state + "], peerIp[" + QlinkNetworkUtil.intToIp(ip) + "], mDiscovringSubState["
        + discoveringSubState + "]");
    // The protocol processor is started here, after the join succeeds, because this start() never
    // starts it and scanContact sends through it.
    if (1 == state
        && 2 == discoveringSubState) {
      reportConnectWifi(true, 0); // 上报连接ap结果

      getProtocolProcessor().start();

      connectIp = ip;
      discoveringSubState = 3;
      startScanTimer();
    }
  }

  protected void scanContact() {
    // Runs on the scan timer's thread, first immediately and then every SCAN_INTERVAL; outside the
    // scanning sub-state it only stops the timer.
    if (1 == state
        && 3 == discoveringSubState) {
      String nick = getSelfNickName();

      // An ip of 0 from onConnectSuccess falls back to this device's own Wi-Fi address.
      if (connectIp == 0) {
        connectIp = getNetworkMgr().getGateway();
      }

      // The check comes before the increment, so MAX_SCAN_COUNT + 1 requests are sent before the
      // next tick times out. With a limit of 3, ticks 1 to 4 send and tick 5 fails.
      if (scanTryCount > QlinkLogicEngine.MAX_SCAN_COUNT) {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "scan try[" + scanTryCount + "], but failed");
        onScanTimeout();
      } else {
        scanTryCount++;
        getProtocolProcessor().sendScanContactInfo(connectIp, (short) 0, connectUin, nick, 0,
            getPort(), pairKey, 0L);
      }
    } else {
      QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose,
          " scan, but State[" + state + "] not connecting, so stop scanTimer");
      stopScanTimer();
    }
  }

  protected synchronized void startScanTimer() {
    // Allows at most one scan timer: a second call while one is running is refused and leaves
    // scanTryCount untouched.
    if (null != scanTimer) {
      QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startValidateTimer, but mValidateTimer is not null");
      return;
    }

    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " startScanTimer");

    scanTryCount = 0;

    scanTimer = new Timer();
    scanTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        scanContact();
      }
    }, 0, QlinkLogicEngine.SCAN_INTERVAL);
  }

  protected synchronized void stopScanTimer() {
    if (scanTimer != null) {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "stopScanTimer");

      scanTimer.cancel();
      scanTimer = null;
    }
  }

  @Override
  public int getAppType() {
    // Fixed type code for this receiver; the iOS receiver returns 29 instead.
    return 27;
  }
}
