// Stands in for the host app's image view that shows a picture file, or a default image until it can.
package com.tencent.mobileqq.filemanager.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dataline.util.file.MediaStoreUtil;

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
        Bitmap bitmap = path == null ? null : MediaStoreUtil.decodeSampled(path, MAX_SIDE, MAX_SIDE);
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
}
