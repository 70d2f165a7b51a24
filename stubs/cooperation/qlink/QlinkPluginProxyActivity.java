/* Stand-in for the host app's class: the activity that hosts plug-in screens (not used as such here: each screen is its own activity). */
package cooperation.qlink;

import android.app.Activity;

public class QlinkPluginProxyActivity extends Activity {

    /** Requests the permissions for the plug-in's screen, whose onRequestPermissionsResult gets the answer. */
    public void requestPermissions(Activity pluginActivity, int requestCode, String[] permissions) {
        pluginActivity.requestPermissions(permissions, requestCode);
    }
}
