/*
 * Static wrappers over android.util.Log that write every message under one tag; String.valueOf
 * turns a null message into the text "null" instead of passing null on.
 */
package com.pelvador.vhallrtc.common;

import android.util.Log;

/**
 * Logging of the RTC client, all under one tag.
 */
public final class LogManager {

    public static final String TAG = "RtcClient";

    private LogManager() {
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
