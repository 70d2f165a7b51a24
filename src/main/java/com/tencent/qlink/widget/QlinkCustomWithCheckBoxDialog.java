/*
 * Extends QQCustomDialog so that each setContentView call also looks up the new layout's checkbox
 * and message views by id.
 */
package com.tencent.qlink.widget;

import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.mobileqq.R;
import com.tencent.mobileqq.utils.QQCustomDialog;

public class QlinkCustomWithCheckBoxDialog extends QQCustomDialog {
    
    private CheckBox checkBox;
    private TextView messageView;
    
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        messageView = (TextView) findViewById(R.id.message);
    }
}
