// Stands in for the host app's display helpers.
package com.tencent.mobileqq.utils;

import android.app.ActivityManager;
import android.content.Context;

public class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float getLauncherIconSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLauncherLargeIconSize();
    }
}
