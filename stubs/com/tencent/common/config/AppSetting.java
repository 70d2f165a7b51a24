/* Stand-in for the host app's class: the host's build settings. */
package com.tencent.common.config;

public class AppSetting {

    public static int APP_ID = 1;
}
