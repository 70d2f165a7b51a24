/*
 * Receives through a hotspot named by setSsid: start() draws a random session id and then runs the
 * inherited start, which creates the hotspot.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;

import java.security.SecureRandom;

public class QlinkRecvFromIosProcessor extends QlinkRecvProcessor {
  private String ssid;

  public QlinkRecvFromIosProcessor(QlinkLogicEngine engine2) {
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
    // Set first because the inherited start() never assigns it.
    sessionId = Math.abs(new SecureRandom().nextInt());

    super.start();
  }

  @Override
  public int getAppType() {
    return 29;
  }
}
