package com.pelvador.zhike.utils;

/**
 * Shortening of names for one-line labels.
 */
public class InternalUtils {

    /**
     * The text cut to maxLength characters with "..." when it is longer; null gives "".
     */
    public static String handleEllipsizeStr(String str, int maxLength) {
        return BaseUtil.getLimitString(str, maxLength);
    }
}
