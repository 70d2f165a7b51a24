/* Stand-in for the host app's class: the host's QR code scanner screen. */
package com.tencent.biz.qrcode.activity;

import android.app.Activity;

public class ScannerActivity extends Activity {
}
