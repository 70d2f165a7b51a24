/* Stand-in for the host app's class: a ListView whose touch events a MotionEventInterceptor may take first. */
package com.tencent.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class XListView extends ListView {

    public interface MotionEventInterceptor {
        boolean intercept(View view, MotionEvent ev);
    }

    private MotionEventInterceptor motionEventInterceptor;

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setContentBackground(Drawable background, boolean repeat) {
        setBackground(background);
    }

    public void setMotionEventInterceptor(MotionEventInterceptor interceptor) {
        this.motionEventInterceptor = interceptor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (motionEventInterceptor != null && motionEventInterceptor.intercept(this, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
