package com.pelvador.zhike.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Scales the whole image to fit inside the target size (fit-center, nothing is cut off), then
 * rounds its corners. The radius is given in dp.
 */
public class GlideFitRoundTransform extends GlideRoundTransform {

    public GlideFitRoundTransform(Context context, int radiusDp) {
        super(context, radiusDp);
    }

    @Override
    protected Bitmap scale(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
    }
}
