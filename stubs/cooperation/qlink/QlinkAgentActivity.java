/* Stand-in for the host app's class: the host screen that opens a received file. */
package cooperation.qlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the file of session "param.sessionid" (one the plug-in reported with event 15) by its
 * name and path. Its send button (android.R.id.button1) answers 10 with the file's path as
 * "_FILE_PATH_", to send it on to another phone.
 */
public class QlinkAgentActivity extends Activity {

    /** The paths of the files sent and received, by session id, as the plug-in reports them. */
    public static final Map<Long, String> FILES = new ConcurrentHashMap<Long, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = FILES.get(getIntent().getLongExtra("param.sessionid", 0));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView file = new TextView(this);
        file.setPadding(16, 16, 16, 16);
        root.addView(file);
        if (path == null) {
            file.setText("No such file.");
        } else {
            file.setText(new File(path).getName() + "\n" + path);
            Button send = new Button(this);
            send.setId(android.R.id.button1);
            send.setText("Send");
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(10, new Intent().putExtra("_FILE_PATH_", path));
                    finish();
                }
            });
            root.addView(send);
        }
        setContentView(root);
    }
}
