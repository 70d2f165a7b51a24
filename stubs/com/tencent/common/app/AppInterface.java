/* Stand-in for the host app's class: the base of a plug-in's runtime. */
package com.tencent.common.app;

import mqq.app.AppRuntime;

public abstract class AppInterface extends AppRuntime {
}
