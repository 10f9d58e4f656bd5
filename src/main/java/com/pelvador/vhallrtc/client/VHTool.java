/*
 * Static helpers that return the Android release string and the device model from Build.
 */
package com.pelvador.vhallrtc.client;

import android.os.Build;

/**
 * Device facts for the log reports.
 */
public final class VHTool {

    private VHTool() {
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
