/* Stand-in for the host app's class: logging, written to android.util.Log. */
package com.tencent.qphone.base.util;

import android.util.Log;

public class QLog {

    public static boolean isDevelopLevel() {
        return true;
    }

    public static boolean isColorLevel() {
        return true;
    }

    public static void d(String tag, int level, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, int level, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, int level, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, int level, String msg) {
        Log.e(tag, msg);
    }
}
