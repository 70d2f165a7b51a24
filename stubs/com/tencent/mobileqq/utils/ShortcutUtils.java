// Stands in for the host app's launcher-shortcut helper.
package com.tencent.mobileqq.utils;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public class ShortcutUtils {

    /** True when a pinned launcher shortcut of this app carries one of the labels in {@code keys}. */
    public static boolean createShortcuts(Context context, String[] keys) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || keys == null) {
            return false;
        }
        for (ShortcutInfo info : manager.getPinnedShortcuts()) {
            CharSequence label = info.getShortLabel();
            for (String key : keys) {
                if (label != null && label.toString().equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
