/* Stand-in for the host app's class: whether a call holds the camera (no calls here). */
package com.tencent.av.camera;

import android.content.Context;

public class QavCameraUsage {

    public static boolean isCameraInUse(Context context) {
        return false;
    }
}
