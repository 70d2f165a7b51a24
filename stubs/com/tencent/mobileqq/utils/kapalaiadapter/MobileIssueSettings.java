// Stands in for the host app's device-quirk flags.
package com.tencent.mobileqq.utils.kapalaiadapter;

public class MobileIssueSettings {

    /** False on devices whose Bitmap.createScaledBitmap is broken; none here. */
    public static boolean isScaledBitmapSupported = true;
}
