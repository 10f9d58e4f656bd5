// Stand-in for the unavailable library Boxing (com.bilibili.boxing / boxing_impl): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bilibili.boxing.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Cache folder for the picker and for files made from picked images.
 */
public class BoxingFileHelper {
    /** Folder name under context.getCacheDir(). */
    public static final String CACHE_DIR_NAME = "boxing";

    private BoxingFileHelper() {
    }

    /** The folder "boxing" under the app's cache folder, created if missing; null if it cannot be. */
    @Nullable
    public static String getCacheDir(Context context) {
        if (context == null || context.getCacheDir() == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }
        return dir.getAbsolutePath();
    }
}
