/* Stand-in for the host app's interface: the host's side of the plug-in's calls. */
package com.tencent.mobileqq.pluginsdk;

import android.os.Bundle;

public interface PluginInterface {

    Bundle transfer(String cmd, Bundle data);
}
