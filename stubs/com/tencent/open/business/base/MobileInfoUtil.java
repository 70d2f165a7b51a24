/* Stand-in for the host app's class: device information (the MAC address Android hands to apps). */
package com.tencent.open.business.base;

public class MobileInfoUtil {

    public static String getLocalMacAddress() {
        return "02:00:00:00:00:00";
    }
}
