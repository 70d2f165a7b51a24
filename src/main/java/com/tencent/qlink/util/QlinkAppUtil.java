/*
 * Static helpers. Log prefixes every message and forwards it to QLog, translating the module's
 * three level numbers into QLog levels. The remaining methods format a long as text, return text
 * unchanged and check the SDK version.
 */
package com.tencent.qlink.util;

import android.os.Build;

import com.tencent.qphone.base.util.QLog;

public class QlinkAppUtil {

    public static String formatLong(long value_) {
        return String.valueOf(value_);
    }

    public static class Log {
        public static String logPrefix = "QLINKLOGIC ";
        public static int levelVerbose = 0;
        public static int levelInfo = 1;
        public static int levelDetail = 2;

        /**
         * Maps 0 to 1, 1 to 2 and 2 to 4; any other value falls back to 2, the same as levelInfo.
         * The level fields are public and non-final, so the comparison uses their current values.
         */
        private static int mapLevel(int level_) {

            if (levelVerbose == level_) {
                return 1;
            } else if (levelInfo == level_) {
                return 2;
            } else if (levelDetail == level_) {
                return 4;
            }

            return 2;
        }

        public static void debug(String tag_, int level_, String message_) {
            QLog.d(tag_, mapLevel(level_), logPrefix + message_);
        }

        public static void info(String tag_, int level_, String message_) {
            QLog.i(tag_, mapLevel(level_), logPrefix + message_);
        }

        public static void warn(String tag_, int level_, String message_) {

            QLog.w(tag_, mapLevel(level_), logPrefix + message_);
        }

        public static void error(String tag_, int level_, String message_) {
            QLog.e(tag_, mapLevel(level_), logPrefix + message_);
        }

        public static boolean isDevelopLevel() {
            return QLog.isDevelopLevel();
        }
    }

    public static String normalizeText(String text) {
        return text;
    }

    public static boolean isOreoOrLater() {
        // True for API 26 and above, since N_MR1 is API 25.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return true;
        } else {
            return false;
        }
    }
}
