/* Stand-in for the host app's class: whether this process is in the foreground. */
package com.tencent.mobileqq.gesturelock;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Finds this package's running process through ActivityManager; true only when it has foreground
 * importance.
 */
public class GesturePWDUtils {

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (context.getPackageName().equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
