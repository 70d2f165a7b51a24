/* Stand-in for the host app's class: plug-in helpers; Base64Helper writes one line of URL-safe Base64. */
package com.tencent.mobileqq.pluginsdk;

import android.util.Base64;

public class PluginBaseInfoHelper {

    public static class Base64Helper {

        /** The text goes into a URL, so it is kept on one line and URL-safe. */
        public static String encodeToString(byte[] input, int flags) {
            return Base64.encodeToString(input, flags | Base64.NO_WRAP | Base64.URL_SAFE);
        }

        /** Returns null when the text is not Base64. */
        public static byte[] decode(String str, int flags) {
            try {
                return Base64.decode(str, flags | Base64.URL_SAFE);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
