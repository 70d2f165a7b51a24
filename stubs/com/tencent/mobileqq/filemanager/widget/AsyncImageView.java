// Stands in for the host app's image view that shows a picture file, or a default image until it can.
package com.tencent.mobileqq.filemanager.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AsyncImageView extends ImageView {

    /** Pictures are decoded down to about this many pixels a side. */
    private static final int MAX_SIDE = 512;

    private int defaultImage;
    private boolean loaded;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The image shown until, or instead of, the picture file. */
    public void setDefaultImage(int drawableResId) {
        defaultImage = drawableResId;
        loaded = false;
        setImageResource(drawableResId);
    }

    /** Shows the picture file at {@code path}, or the default image when it cannot be decoded. */
    public void setAsyncImage(String path) {
        Bitmap bitmap = decodeScaled(path);
        if (bitmap != null) {
            loaded = true;
            setImageBitmap(bitmap);
        } else if (!loaded && defaultImage != 0) {
            setImageResource(defaultImage);
        }
    }

    public void setAsyncImage(String path, boolean isPortrait) {
        setAsyncImage(path);
    }

    private static Bitmap decodeScaled(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
