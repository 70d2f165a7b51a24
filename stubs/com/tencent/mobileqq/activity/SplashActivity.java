/* Stand-in for the host app's class: the host's main (chat) screen. */
package com.tencent.mobileqq.activity;

import android.app.Activity;

public class SplashActivity extends Activity {
}
