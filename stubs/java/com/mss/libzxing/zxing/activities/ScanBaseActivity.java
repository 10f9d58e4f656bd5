// Stand-in for the unavailable library module libzxing (com.mss.libzxing): only the members this
// app calls. Written from the app's call sites, not from the library.
package com.mss.libzxing.zxing.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR-code scanner screen. It supplies its own content view: a black FrameLayout with an ImageView
 * showing the current frame.
 *
 * <p>There is no camera here: the "frame" is an image file, named by the intent extra
 * {@link #EXTRA_SCAN_IMAGE} or else by the system property {@link #PROPERTY_SCAN_IMAGE}. The
 * frame is decoded as a QR code once after each onResume and again after every
 * continuePreview(true); a decoded text goes to {@link #getResult(String, Bitmap)}, after which
 * scanning pauses until continuePreview(true). No file, or no code in it, gives no result.
 */
public class ScanBaseActivity extends AppCompatActivity {
    /** Intent extra: path of the image file used as the camera frame. */
    public static final String EXTRA_SCAN_IMAGE = "scan_image";
    /** System property read when the extra is absent: path of the frame image file. */
    public static final String PROPERTY_SCAN_IMAGE = "zhike.scan.image";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView mFrameView;
    private boolean mResumed = false;
    private boolean mPreviewing = false;

    private final Runnable mDecodeTask = new Runnable() {
        @Override
        public void run() {
            decodeFrame();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mFrameView = new ImageView(this);
        mFrameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(mFrameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        continuePreview(true);
    }

    @Override
    protected void onPause() {
        mResumed = false;
        mPreviewing = false;
        mHandler.removeCallbacks(mDecodeTask);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mDecodeTask);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * true resumes scanning (the frame is decoded again, posted to the main thread); false pauses
     * it.
     */
    public void continuePreview(boolean preview) {
        mHandler.removeCallbacks(mDecodeTask);
        mPreviewing = preview;
        if (preview) {
            mHandler.post(mDecodeTask);
        }
    }

    /**
     * Receives the text of a decoded code and the frame it came from. Does nothing here.
     */
    protected void getResult(String result, Bitmap bitmap) {
    }

    /** Path of the frame image: the intent extra, else the system property; may be null. */
    protected String getScanImagePath() {
        String path = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SCAN_IMAGE);
        if (TextUtils.isEmpty(path)) {
            path = System.getProperty(PROPERTY_SCAN_IMAGE);
        }
        return path;
    }

    private void decodeFrame() {
        if (!mResumed || !mPreviewing || isFinishing()) {
            return;
        }
        String path = getScanImagePath();
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        if (mFrameView != null) {
            mFrameView.setImageBitmap(bitmap);
        }
        String text = decodeQr(bitmap);
        if (text == null) {
            return;
        }
        // Like a camera scanner, it stops after a hit until continuePreview(true).
        mPreviewing = false;
        getResult(text, bitmap);
    }

    /** The text of the QR code in the bitmap, or null. */
    static String decodeQr(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        BinaryBitmap[] candidates = {
                new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source))
        };
        for (BinaryBitmap candidate : candidates) {
            try {
                Result result = reader.decodeWithState(candidate);
                if (result != null && result.getText() != null) {
                    return result.getText();
                }
            } catch (Exception ignored) {
                // not found in this binarisation: try the next
            } finally {
                reader.reset();
            }
        }
        return null;
    }
}
