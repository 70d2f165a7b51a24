/* Stand-in for the host app's class: the shake-to-screenshot feature (nothing to tear down here). */
package com.tencent.mobileqq.app;

public class ScreenShot {

    public void disactivate() {
    }
}
