/*
 * Stand-in for the unavailable SDK log module (com.pelvador.logmanager): only the members this app
 * calls. Writes to android.util.Log.
 */
package com.pelvador.logmanager;

import android.util.Log;

public class L {

    private L() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg == null ? "null" : msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }
}
