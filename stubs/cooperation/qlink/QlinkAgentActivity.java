/* Stand-in for the host app's class: the host screen that opens a received file. */
package cooperation.qlink;

import android.app.Activity;

public class QlinkAgentActivity extends Activity {
}
