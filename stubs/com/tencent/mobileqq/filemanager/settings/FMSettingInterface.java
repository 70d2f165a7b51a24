// Stands in for the host app's file-manager settings interface.
package com.tencent.mobileqq.filemanager.settings;

public interface FMSettingInterface {

    /** Hears how {@link FMSettings#moveFiles} goes; called on the main thread. */
    interface MoveFileCallback {
        void onFailed(int result);

        void onCancel();

        void onFinished(String fileName, String sessionid);

        void onProgress(long total, long current);
    }
}
