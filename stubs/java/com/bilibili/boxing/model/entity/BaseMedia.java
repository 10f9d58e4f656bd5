// Stand-in for the unavailable library Boxing (com.bilibili.boxing / boxing_impl): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bilibili.boxing.model.entity;

/**
 * A picked media file.
 */
public abstract class BaseMedia {
    protected String mPath;

    public BaseMedia(String path) {
        this.mPath = path;
    }

    /** Absolute path of the file. */
    public String getPath() {
        return mPath;
    }
}
