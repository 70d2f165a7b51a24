// Stands in for the host app's file browser.
package com.tencent.mobileqq.filemanager.activity;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.ArrayList;

import mqq.app.Constants;

/**
 * The file selector, listing the received files when it is given no other folder. Opened with
 * result code 0 (send more files to the connected peer), it hands the picked files to the plug-in
 * as entry 10, as the host does for files picked while a plug-in page is open, and answers 5.
 */
public class FileBrowserActivity extends FileSelectorActivity {

    @Override
    protected String defaultFolder() {
        return FMSettings.getInstance().getDefaultDir();
    }

    @Override
    protected void answer(ArrayList<String> checked) {
        if (getIntent().getIntExtra(EXTRA_RESULT_CODE, RESULT_OK) != 0) {
            super.answer(checked);
            return;
        }
        String account = BaseApplication.getContext().getRuntime().getAccount();
        Bundle bundle = new Bundle();
        bundle.putInt("string_from", 10);
        bundle.putStringArrayList("string_filepaths", checked);
        bundle.putInt("string_beforeshare_selectedfile_count", checked.size());
        bundle.putString("_SELF_NICK_", BaseApplication.getContext().getProperty(Constants.PropertiesKey.nickName.toString() + account));
        startActivity(new Intent().setClassName(this, "com.tencent.qlink.activity.QlinkProxyActivity").putExtra("string_bundle", bundle));
        setResult(5);
        finish();
    }
}
