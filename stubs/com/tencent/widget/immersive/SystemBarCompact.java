/* Stand-in for the host app's class: tints the status bar of an activity. */
package com.tencent.widget.immersive;

import android.app.Activity;

public class SystemBarCompact {

    private final Activity activity;

    private final int color;

    public SystemBarCompact(Activity activity, boolean tint, int color) {
        this.activity = activity;
        this.color = color;
    }

    public void init() {
        activity.getWindow().setStatusBarColor(color);
    }
}
