// Stands in for the host app's privacy-compliance recorder: it notes each read of personal data in the log.
package com.tencent.mobileqq.filemanager.util;

import android.util.Log;

public class PrivacyInfoUtil {

    public void recordSsid(String ssid) {
        Log.i("PrivacyInfoUtil", "ssid read: " + ssid);
    }
}
