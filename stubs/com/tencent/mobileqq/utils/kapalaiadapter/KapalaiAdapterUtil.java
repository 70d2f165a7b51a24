// Stands in for the host app's device-adapter helper.
package com.tencent.mobileqq.utils.kapalaiadapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class KapalaiAdapterUtil {

    private static final KapalaiAdapterUtil INSTANCE = new KapalaiAdapterUtil();

    public static KapalaiAdapterUtil getInstance() {
        return INSTANCE;
    }

    /** Draws {@code src} scaled into a new {@code size} x {@code size} bitmap. */
    public Bitmap scaleBitmap(Bitmap src, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, null, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
