/* Stand-in for the phone's launcher: pins the shortcuts that apps ask it to install. */
package com.tencent.qphone.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

/**
 * Receives "com.android.launcher.action.INSTALL_SHORTCUT" and pins a shortcut under its name
 * (EXTRA_SHORTCUT_NAME), opening EXTRA_SHORTCUT_INTENT with the EXTRA_SHORTCUT_ICON picture. A
 * second request under the same name replaces the first.
 */
public class StandInLauncher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Intent target = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(context, name).setShortLabel(name).setIntent(target);
        Bitmap icon = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (icon != null) {
            shortcut.setIcon(Icon.createWithBitmap(icon));
        }
        // Launchers on newer Android ignore this broadcast, but this receiver still acts on it and
        // turns it into a pin request through ShortcutManager.
        context.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut.build(), null);
    }
}
