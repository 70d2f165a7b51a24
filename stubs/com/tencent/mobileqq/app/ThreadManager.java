/* Stand-in for the host app's class: the host's shared worker thread. */
package com.tencent.mobileqq.app;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadManager {

    private static Handler subThreadHandler;

    public static synchronized Handler getSubThreadHandler() {
        if (subThreadHandler == null) {
            HandlerThread thread = new HandlerThread("QQ_SUB");
            thread.start();
            subThreadHandler = new Handler(thread.getLooper());
        }
        return subThreadHandler;
    }
}
