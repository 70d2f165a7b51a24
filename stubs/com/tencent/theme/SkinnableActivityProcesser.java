/* Stand-in for the host app's class: applies the host's skin to an activity (no skins here). */
package com.tencent.theme;

import android.app.Activity;

public class SkinnableActivityProcesser {

    public interface Callback {
    }

    public SkinnableActivityProcesser(Activity activity, Callback callback) {
    }

    public void destory() {
    }
}
