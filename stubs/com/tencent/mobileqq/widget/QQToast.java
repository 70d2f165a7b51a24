/* Stand-in for the host app's class: a toast (the type, which picks the host's icon, is not shown). */
package com.tencent.mobileqq.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class QQToast {

    private final Toast toast;

    private QQToast(Toast toast) {
        this.toast = toast;
    }

    public static QQToast makeText(Context context, int type, CharSequence text, int duration) {
        return new QQToast(Toast.makeText(context, text, duration));
    }

    public static QQToast makeText(Context context, int type, int resId, int duration) {
        return makeText(context, type, context.getString(resId), duration);
    }

    public static QQToast makeTextRes(Context context, int type, int resId, int duration) {
        return makeText(context, type, resId, duration);
    }

    /** Shows the toast yOffset pixels from the top. */
    public Toast show(int yOffset) {
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        toast.show();
        return toast;
    }
}
