// Stands in for the host app's storage paths.
package com.tencent.mobileqq.util;

import android.content.Context;

import java.io.File;

/**
 * The system property qlink.storage.dir, when set, replaces the app's own storage as the storage
 * root.
 */
public class Utils {

    /** The app's private data folder, ending with "/". */
    public static String getAppDataPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * The storage root (qlink.storage.dir, else the app's external files folder, else its files
     * folder), ending with "/".
     */
    public static String getStorageRootPath(Context context) {
        String dir = System.getProperty("qlink.storage.dir");
        File root = dir != null && dir.length() > 0 ? new File(dir) : context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        root.mkdirs();
        return root.getAbsolutePath() + "/";
    }
}
