/* Stand-in for the host app's class: the host screen a launcher shortcut opens. */
package com.tencent.mobileqq.activity;

import android.app.Activity;

public class JumpActivity extends Activity {
}
