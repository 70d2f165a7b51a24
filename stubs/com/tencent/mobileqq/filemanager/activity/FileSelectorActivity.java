// Stands in for the host app's file selector.
package com.tencent.mobileqq.filemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mobileqq.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of the files of one folder with check boxes and an OK button, which answers with the
 * checked paths as the "string_filepaths" ArrayList extra.
 * <p>
 * The folder listed is the "dir" extra, else the system property qlink.select.dir, else the
 * storage root (the received files for the browser). The system property qlink.select.files
 * (comma-separated paths) checks those files at the start, adding any that are not in the folder.
 * The OK button has the id android.R.id.button1. The result code is the "result_code" extra,
 * RESULT_OK when absent.
 */
public class FileSelectorActivity extends Activity {

    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_RESULT_CODE = "result_code";

    private final ArrayList<String> paths = new ArrayList<String>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = folder();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        ArrayList<String> preselected = new ArrayList<String>();
        String selectFiles = System.getProperty("qlink.select.files");
        if (selectFiles != null) {
            for (String path : selectFiles.split(",")) {
                path = path.trim();
                if (path.length() > 0) {
                    path = new File(path).getAbsolutePath();
                    preselected.add(path);
                    if (!paths.contains(path)) {
                        paths.add(path);
                    }
                }
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(dir.getAbsolutePath());
        title.setPadding(16, 16, 16, 16);
        root.addView(title);

        ArrayList<String> names = new ArrayList<String>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (String path : preselected) {
            listView.setItemChecked(paths.indexOf(path), true);
        }
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    private File folder() {
        String dir = getIntent().getStringExtra(EXTRA_DIR);
        if (dir == null) {
            dir = System.getProperty("qlink.select.dir");
        }
        return new File(dir != null ? dir : defaultFolder());
    }

    /** The folder listed when neither the extra nor the property names one. */
    protected String defaultFolder() {
        return Utils.getStorageRootPath(this);
    }

    private void confirm() {
        ArrayList<String> checked = new ArrayList<String>();
        for (int i = 0; i < paths.size(); i++) {
            if (listView.isItemChecked(i)) {
                checked.add(paths.get(i));
            }
        }
        answer(checked);
    }

    /** Answers the opener with the checked paths. */
    protected void answer(ArrayList<String> checked) {
        Intent data = new Intent();
        data.putStringArrayListExtra("string_filepaths", checked);
        setResult(getIntent().getIntExtra(EXTRA_RESULT_CODE, RESULT_OK), data);
        finish();
    }
}
