package com.pelvador.zhike.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Text helpers for counts and for shortening names.
 */
public class BaseUtil {

    /**
     * Default length of getLimitString.
     */
    private static final int DEFAULT_LIMIT = 8;

    private static final String ELLIPSIS = "...";

    /**
     * A count for display: below 10000 as is, from 10000 in units of ten thousand with one
     * decimal, rounded down ("1.2w"; "1w" for 10000).
     */
    public static String intChange2Str(int num) {
        if (num < 10000) {
            return String.valueOf(num);
        }
        BigDecimal value = new BigDecimal(num).divide(new BigDecimal(10000), 1, RoundingMode.DOWN);
        return value.stripTrailingZeros().toPlainString() + "w";
    }

    /**
     * The text cut to 8 characters with "..." when it is longer; null gives "".
     */
    public static String getLimitString(String str) {
        return getLimitString(str, DEFAULT_LIMIT);
    }

    /**
     * The text cut to limit characters with "..." when it is longer; null gives "".
     */
    public static String getLimitString(String str, int limit) {
        if (str == null) {
            return "";
        }
        if (codePoints(str) <= limit) {
            return str;
        }
        return cut(str, limit) + ELLIPSIS;
    }

    /**
     * The text cut to limit characters, without an ellipsis; null gives "".
     */
    public static String getLimitStringWithoutNode(String str, int limit) {
        if (str == null) {
            return "";
        }
        if (codePoints(str) <= limit) {
            return str;
        }
        return cut(str, limit);
    }

    private static int codePoints(String str) {
        return str.codePointCount(0, str.length());
    }

    /**
     * The first limit characters, never splitting a surrogate pair.
     */
    private static String cut(String str, int limit) {
        if (limit <= 0) {
            return "";
        }
        return str.substring(0, str.offsetByCodePoints(0, limit));
    }
}
