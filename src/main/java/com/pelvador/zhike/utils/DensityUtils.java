package com.pelvador.zhike.utils;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

/**
 * Screen size, dp conversion and price text.
 */
public class DensityUtils {

    /**
     * Relative size of the currency sign and of the decimals of a price.
     */
    private static final float PRICE_SMALL_SIZE = 0.7f;

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dpToPxInt(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A price such as "¥12.50" with the currency sign and the decimals drawn smaller than the
     * whole part. Text that is not a price is returned unchanged.
     */
    public static CharSequence setProPrice(String price) {
        if (TextUtils.isEmpty(price)) {
            return "";
        }
        SpannableString span = new SpannableString(price);
        boolean changed = false;
        if (price.startsWith("¥")) {
            span.setSpan(new RelativeSizeSpan(PRICE_SMALL_SIZE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            changed = true;
        }
        int dot = price.indexOf('.');
        if (changed && dot > 0) {
            span.setSpan(new RelativeSizeSpan(PRICE_SMALL_SIZE), dot, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return changed ? span : price;
    }
}
