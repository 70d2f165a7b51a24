/* Stand-in for the host app's class: the host's stored settings, in SharedPreferences. */
package com.tencent.mobileqq.msf.sdk;

import android.content.Context;

public class SettingCloneUtil {

    public static boolean readValue(Context context, String uin, String title, String key, boolean defValue) {
        return context.getSharedPreferences("setting_clone", Context.MODE_PRIVATE)
                .getBoolean((uin == null ? "" : uin) + key, defValue);
    }
}
