/*
 * Extends XListView with a hook that passes each onScrollChanged call on to a single optional
 * listener after the base class has handled it. Only one listener is held at a time.
 */
package com.tencent.qlink.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.widget.XListView;

public class QlinkXListView extends XListView {
    public interface IScrollChangedLis {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    };

    private IScrollChangedLis scrollListener;

    public QlinkXListView(Context context) {
        this(context, null);
    }

    public QlinkXListView(Context context, AttributeSet attrs) {
        // The platform list view style is the default when no style is given.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public QlinkXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setScrollChangedLis(IScrollChangedLis lis) {
        this.scrollListener = lis;
    }
}
