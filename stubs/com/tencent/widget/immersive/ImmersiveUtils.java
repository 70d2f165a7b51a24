/* Stand-in for the host app's class: translucent status bar support (reported as absent, so screens take the plain path). */
package com.tencent.widget.immersive;

import android.content.Context;

public class ImmersiveUtils {

    public static int isSupporImmersive() {
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }
}
