// Stand-in for the unavailable library Boxing (com.bilibili.boxing / boxing_impl): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bilibili.boxing.model.entity.impl;

import com.bilibili.boxing.model.entity.BaseMedia;

/**
 * A picked image file.
 */
public class ImageMedia extends BaseMedia {

    public ImageMedia(String path) {
        super(path);
    }

    @Override
    public String getPath() {
        return mPath;
    }
}
