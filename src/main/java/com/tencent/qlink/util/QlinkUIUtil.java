/*
 * UI helpers for Qlink screens. They open and close the file browser while tracking a pending
 * selection on the app's loyal observer, force or release full window brightness, and check
 * whether the screen is on. They also show toasts on the main thread. Resource toasts pass a
 * per-resource throttle first, while text toasts do not. Both map a result code to a QQToast type
 * and use a vertical offset computed once when the class loads.
 */
package com.tencent.qlink.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mobileqq.R;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DisplayUtils;
import com.tencent.mobileqq.widget.QQToast;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.HashMap;
import java.util.Map;

public class QlinkUIUtil {

    public static void openFileManager(QlinkAppInterface app, Activity activity,
                                       String currentRootPath, int resultCode, boolean enabled,
                                       int requestCode) {

        // The pending file selection is reset and marked open before the browser starts. A null app skips
        // only this bookkeeping.
        if (app != null) {
            app.getLoyalObs().setPendingSelectFile(false);
            app.getLoyalObs().setPendingSelectFile(true);
        }

        FileManagerUtil
                .startFileBrowser(activity, currentRootPath,
                        resultCode, enabled, requestCode);
    }

    /**
     * Clears the pending-selection flag that openFileManager set, then closes the browser; a null
     * app skips only the flag.
     */
    public static void finishFileManager(QlinkAppInterface app, Activity activity, boolean isBlockActivity) {
        if (app != null) {
            app.getLoyalObs().setPendingSelectFile(false);
        }

        FileManagerUtil.finishFileBrowser(activity, isBlockActivity);
    }

    public static void setFullBrightness(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Affects only this window; resetBrightness returns it to the system setting.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        window.setAttributes(lp);
    }

    public static void resetBrightness(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(lp);
    }

    public static boolean isScreenOn(Context context) {
        boolean ret = false;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Any failure, such as a missing service, leaves the result false.
            ret = powerManager.isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Last show time per resource id, in uptime milliseconds. It holds at most one entry, because
     * a new id clears the map.
     */
    private static Map<Integer, Long> lastToastTimes = new HashMap<Integer, Long>();

    // Throttles repeated toasts of the same resource to one per 2 seconds
    private static synchronized boolean shouldShowToast(int resId) {
        if (lastToastTimes.containsKey(resId)) {
            long now = SystemClock.uptimeMillis();
            // A repeat is shown only if more than 2000 ms have passed. For example, if an id is
            // shown at 10000, a repeat at 11500 is dropped and the stored time stays 10000, while
            // a repeat at 12001 is shown.
            if (lastToastTimes.get(resId) + 2000 < now) {
                lastToastTimes.put(resId, now);
                return true;
            }
            return false;
        } else {
            // Clearing means only consecutive repeats of one id are throttled: ids A, B, A within
            // two seconds all show.
            lastToastTimes.clear();
            lastToastTimes.put(resId, SystemClock.uptimeMillis());
            return true;
        }
    }

    /**
     * The default toast offset minus 5 dp in pixels, read through the application context when the
     * class loads.
     */
    private static int toastYOffset = BaseApplication.getContext().getResources().getDimensionPixelSize(R.dimen.toast_offset_default)
            - (int) DisplayUtils.dpToPx(BaseApplication.getContext(), 5.0f);

    public static void showToast(final int resId, final int success) {
        if (!shouldShowToast(resId)) {
            return;
        }

        // A success value of 1 gives type 2, a value of 3 gives type 0, and anything else keeps
        // type 1.
        int type = 1;

        if (1 == success) {
            type = 2;
        } else if (3 == success) {
            type = 0;
        }

        final int qqToastType = type;

        Looper mainLooper = Looper.getMainLooper();
        // Toasts must be shown on the main thread, so other threads post the call to the main
        // looper.
        if ((Thread.currentThread() != mainLooper.getThread())) {
            Handler mainHandleer = new Handler(mainLooper);
            mainHandleer.post(new Runnable() {
                @Override
                public void run() {
                    QQToast.makeTextRes(BaseApplication.getContext(), qqToastType, resId, 0).show(toastYOffset);
                }
            });
        } else {
            QQToast.makeTextRes(BaseApplication.getContext(), qqToastType, resId, 0).show(toastYOffset);
        }
    }

    /**
     * Works like showToast but takes literal text and skips the throttle, so repeated calls all
     * show.
     */
    public static void showToastText(final String text, final int success) {

        int type = 1;

        if (1 == success) {
            type = 2;
        } else if (3 == success) {
            type = 0;
        }

        final int qqToastType = type;

        Looper mainLooper = Looper.getMainLooper();
        if ((Thread.currentThread() != mainLooper.getThread())) {
            Handler mainHandleer = new Handler(mainLooper);
            mainHandleer.post(new Runnable() {
                @Override
                public void run() {
                    QQToast.makeText(BaseApplication.getContext(), qqToastType, text, 0).show(toastYOffset);
                }
            });
        } else {
            QQToast.makeText(BaseApplication.getContext(), qqToastType, text, 0).show(toastYOffset);
        }

    }
}
