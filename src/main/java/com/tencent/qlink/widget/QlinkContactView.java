/*
 * Shows one contact as a portrait, a nick line and an optional tips line inflated from
 * contact_view, with a stroked ring drawn behind the portrait. The ring needs the portrait's real
 * size. onLayout keeps calling setBoundCircle until a layout pass gives non-zero dimensions, and
 * circleDrawn then stops any further redraws.
 */
package com.tencent.qlink.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mobileqq.R;
import com.tencent.mobileqq.filemanager.widget.AsyncImageView;

public class QlinkContactView extends RelativeLayout {

    RelativeLayout contentLayout;
    AsyncImageView portraitView;
    TextView nickView;
    TextView tipsView;
    RelativeLayout circleLayout = null;
    Context context;
    
    public QlinkContactView(Context context) {
        this(context, null);
    }

    public QlinkContactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QlinkContactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        inflater.inflate(R.layout.contact_view, this);
        
        contentLayout = (RelativeLayout) findViewById(R.id.layout_content);
        nickView = (TextView) findViewById(R.id.nick);
        tipsView = (TextView) findViewById(R.id.state);
        portraitView = (AsyncImageView) findViewById(R.id.user_portrait);
        circleLayout = (RelativeLayout)findViewById(R.id.user_icon_wrapper);
        
        portraitView.setDefaultImage(R.drawable.qlink_device_default_icon);
        
        this.context = context;
    }
    
    boolean circleDrawn = false;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (false == circleDrawn) {
            setBoundCircle(R.color.contact_view_bound_color, 2);
        }
    }
    
    /**
     * 画头像外的圈圈
     * @param bound_color
     */
    public void setBoundCircle(int bound_color, int stroke) {
        
        // Before the first layout the size is zero, and Bitmap.createBitmap rejects a zero size.
        // The method therefore returns without setting circleDrawn, and onLayout tries again on
        // the next pass.
        int w = portraitView.getWidth();
        int h = portraitView.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        circleDrawn = true;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // bound_color is a color resource id, resolved here. Example: a 100 x 100 portrait gives
        // center (50, 50) and radius 46. The 2 px stroke is centered on that path, so the ring
        // covers radii 45 to 47.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(bound_color));
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);

        // 内圈半径要减去！否则头像会被圈住！
        canvas.drawCircle(w / 2.0f, h / 2.0f, w / 2.0f - 4.0f, paint);

        Drawable drawable = new BitmapDrawable(getResources(), bitmap);

        // setBackground exists only from API 16 (JELLY_BEAN). Older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            circleLayout.setBackgroundDrawable(drawable);
        } else {
            circleLayout.setBackground(drawable);
        }
        
        circleLayout.invalidate();
    }
    
    public void setDefaultPortrait(){
        portraitView.setDefaultImage(R.drawable.qlink_device_default_icon);
    }
    public void setNick(String nick) {
        nickView.setText(nick);
    }
    
    /**
     * Resets the default image on every call, then passes the new path to the async loader.
     */
    public void setPortrait(String path) {
        setDefaultPortrait();
        portraitView.setAsyncImage(path, true);
    }
    
    public void setText(int resId) {
        nickView.setText(resId);
    }
    
    /**
     * setCompoundDrawables draws within the bounds already set on the drawable, so the bounds are
     * taken from its minimum size. This replaces any left drawable and clears the other three
     * sides.
     */
    public void setTextLeftDrawable(int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        nickView.setCompoundDrawables(drawable, null, null, null);
    }
    /**
     * 提示行
     * @param tips
     * @param hasIcon 在tips左边有没有图标
     */
    public void setTips(String tips, boolean hasIcon) {
        // A null tips hides the line with INVISIBLE, so it keeps its space in the layout, and
        // drops any icon. Otherwise the recent icon is shown at its intrinsic size only when
        // hasIcon is true.
        if (null == tips) {
            tipsView.setVisibility(View.INVISIBLE);
            tipsView.setText(tips);
            tipsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(tips);
            if (hasIcon){
                Drawable logo = getResources().getDrawable(R.drawable.qlink_stat_recent);
                tipsView.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
            } else {
                tipsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }
    
    /**
     * The size is in scaled pixels (sp), the unit TextView.setTextSize(float) uses.
     */
    public void setTipsTextSize(float size) {
        tipsView.setTextSize(size);
    }
}
