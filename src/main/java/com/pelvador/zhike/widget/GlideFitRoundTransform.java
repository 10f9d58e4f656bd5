package com.pelvador.zhike.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Scales the whole image to fit inside the target size (fit-center, nothing is cut off), then
 * rounds its corners. The radius is given in dp.
 */
public class GlideFitRoundTransform extends BitmapTransformation {

    private static final String ID = "com.pelvador.zhike.widget.GlideFitRoundTransform";

    private final int radiusPx;

    public GlideFitRoundTransform(Context context, int radiusDp) {
        this.radiusPx = Math.round(radiusDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap fitted = TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
        if (radiusPx <= 0) {
            return fitted;
        }
        return TransformationUtils.roundedCorners(pool, fitted, radiusPx);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radiusPx).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideFitRoundTransform && ((GlideFitRoundTransform) o).radiusPx == radiusPx;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radiusPx;
    }
}
