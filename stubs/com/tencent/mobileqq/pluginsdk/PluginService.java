/* Stand-in for the host app's class: the base of a plug-in's service. */
package com.tencent.mobileqq.pluginsdk;

import android.app.Service;

public abstract class PluginService extends Service {
}
