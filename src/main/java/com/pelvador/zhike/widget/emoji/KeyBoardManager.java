package com.pelvador.zhike.widget.emoji;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last measured soft keyboard height, separately for portrait and landscape, in
 * pixels. Until one is measured, a typical height is returned (260 dp portrait, 180 dp landscape).
 */
public class KeyBoardManager {

    private static final String PREFS = "keyboard_height";
    private static final String KEY_PORTRAIT = "portrait";
    private static final String KEY_LANDSCAPE = "landscape";
    private static final int DEFAULT_PORTRAIT_DP = 260;
    private static final int DEFAULT_LANDSCAPE_DP = 180;

    private KeyBoardManager() {
    }

    public static int getKeyboardHeight(Context context) {
        return prefs(context).getInt(KEY_PORTRAIT, dp(context, DEFAULT_PORTRAIT_DP));
    }

    public static int getKeyboardHeightLandspace(Context context) {
        return prefs(context).getInt(KEY_LANDSCAPE, dp(context, DEFAULT_LANDSCAPE_DP));
    }

    /**
     * Heights of 0 or less are ignored.
     */
    public static void setKeyboardHeight(Context context, int height) {
        if (height > 0) {
            prefs(context).edit().putInt(KEY_PORTRAIT, height).apply();
        }
    }

    public static void setKeyboardHeightLandspace(Context context, int height) {
        if (height > 0) {
            prefs(context).edit().putInt(KEY_LANDSCAPE, height).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
