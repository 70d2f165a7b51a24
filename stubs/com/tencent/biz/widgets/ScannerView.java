/*
 * Stand-in for the host app's class: the QR scanner view. The camera is a device: here it "sees"
 * the picture file named by the system property qlink.scan.image and decodes its QR code with
 * zxing; with no such file it reports ready and keeps looking, once a second.
 */
package com.tencent.biz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.mobileqq.app.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class ScannerView extends View {

    public interface ScannerListener {
        void onCameraError();

        void onCameraReady();

        void onScanSucceed(String result);

        void onScanResume();
    }

    public interface FileDecodeListener {
        void onDecodeSucceed(String result);

        void onDecodeFailed();
    }

    private static final long SCAN_INTERVAL_MS = 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Paint paint = new Paint();

    private final Rect viewFinder = new Rect();

    private ScannerListener scanListener;

    private FileDecodeListener fileDecodeListener;

    private volatile boolean cameraOn;

    private volatile boolean scanning;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanListener(ScannerListener listener) {
        this.scanListener = listener;
    }

    public void setFileDecodeListener(FileDecodeListener listener) {
        this.fileDecodeListener = listener;
    }

    public void setViewFinder(int left, int top, int right, int bottom) {
        viewFinder.set(left, top, right, bottom);
        invalidate();
    }

    public void startCamera() {
        cameraOn = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraOn && scanListener != null) {
                    scanListener.onCameraReady();
                }
            }
        });
    }

    public void startScan() {
        if (cameraOn && !scanning) {
            scanning = true;
            ThreadManager.getSubThreadHandler().post(scanFrame);
        }
    }

    public void stopCamera() {
        cameraOn = false;
        scanning = false;
        ThreadManager.getSubThreadHandler().removeCallbacks(scanFrame);
    }

    /** Looks at the picture once; the first code read ends the scan. */
    private final Runnable scanFrame = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                return;
            }
            final String text = decode(System.getProperty("qlink.scan.image"));
            if (text == null) {
                ThreadManager.getSubThreadHandler().postDelayed(this, SCAN_INTERVAL_MS);
                return;
            }
            scanning = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraOn && scanListener != null) {
                        scanListener.onScanSucceed(text);
                    }
                }
            });
        }
    };

    private static String decode(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Bitmap bitmap;
        try {
            byte[] picture = Files.readAllBytes(new File(path).toPath());
            bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The camera preview is a dark area with the view finder outlined. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0x20, 0x20, 0x20));
        if (!viewFinder.isEmpty()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);
            canvas.drawRect(viewFinder, paint);
        }
    }
}
