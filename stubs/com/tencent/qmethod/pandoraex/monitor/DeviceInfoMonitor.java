// Stands in for the host app's privacy monitor of device info: passes straight through to android.os.Build.
package com.tencent.qmethod.pandoraex.monitor;

import android.os.Build;

public class DeviceInfoMonitor {

    public static String getModel() {
        return Build.MODEL;
    }
}
