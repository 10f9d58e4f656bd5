package com.pelvador.zhike.utils.image;

import com.bilibili.boxing.model.config.BoxingConfig;

/**
 * Picker configurations.
 */
public class BoxingConfigHelper {

    /**
     * Picks a single image (the cover of a broadcast). cacheDir is the picker's cache folder,
     * checked by the caller; the picker finds it again itself.
     */
    public static BoxingConfig getPersonConfig(String cacheDir) {
        return new BoxingConfig(BoxingConfig.Mode.SINGLE_IMG);
    }
}
