// Stands in for the host app's file browser.
package com.tencent.mobileqq.filemanager.activity;

import com.tencent.mobileqq.filemanager.settings.FMSettings;

/** The file selector, listing the received files when it is given no other folder. */
public class FileBrowserActivity extends FileSelectorActivity {

    @Override
    protected String defaultFolder() {
        return FMSettings.getInstance().getDefaultDir();
    }
}
