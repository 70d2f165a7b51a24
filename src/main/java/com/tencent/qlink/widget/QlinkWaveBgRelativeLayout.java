/*
 * Draws five concentric outline circles behind the layout's children, all centred on the middle of
 * the bottom edge, so only their upper halves are visible. Each ring's radius grows by the first
 * radius plus a fixed gap, and all sizes scale with the view's height.
 */
package com.tencent.qlink.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 波纹背景控件
 */
public class QlinkWaveBgRelativeLayout extends RelativeLayout{


    public QlinkWaveBgRelativeLayout(Context context) {
        super(context);
    }

    public QlinkWaveBgRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QlinkWaveBgRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Putting the centre on the bottom edge cuts every circle in half.
        float cy = getHeight() ;
        float cx = getWidth() / 2.0f;
        float R1 = getHeight() / 6.0f; // 第一圈半径
        // For a height of 600, R1 is 100 and margin is 20.
        float margin = R1 / 5.0f; // 静态圈间距

        Paint paint = new Paint() ;
        paint.setAntiAlias(true) ;
        paint.setColor(getResources().getColor(2131100578));
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, R1, paint); // 外圈1

        // Each ring adds R1 + margin to the previous radius; with height 600 the radii are 100,
        // 220, 340, 460 and 580.
        float R2 = R1 + R1 + margin;
        canvas.drawCircle(cx, cy, R2, paint); // 外圈2

        float R3 = R2 + R1 + margin;
        canvas.drawCircle(cx, cy, R3, paint); // 外圈3

        float R4 = R3 + R1 + margin;
        canvas.drawCircle(cx, cy, R4, paint); // 外圈4

        float R5 = R4 + R1 + margin;
        canvas.drawCircle(cx, cy, R5, paint); // 外圈5
    }
}
