// Stands in for the host app's file browser: the file selector, listing the received files when
// it is given no other folder.
package com.tencent.mobileqq.filemanager.activity;

import com.tencent.mobileqq.filemanager.settings.FMSettings;

public class FileBrowserActivity extends FileSelectorActivity {

    @Override
    protected String defaultFolder() {
        return FMSettings.getInstance().getDefaultDir();
    }
}
