/* Stand-in for the host app's class: the font size setting, from the system font scale. */
package com.tencent.mobileqq.app;

import com.tencent.qphone.base.util.BaseApplication;

public class FontSettingManager {

    public static float getFontLevel() {
        return 16.0f * BaseApplication.getContext().getResources().getConfiguration().fontScale;
    }
}
