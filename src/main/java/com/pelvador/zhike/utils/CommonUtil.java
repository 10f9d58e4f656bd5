package com.pelvador.zhike.utils;

import java.util.Locale;

/**
 * Time formatting.
 */
public class CommonUtil {

    /**
     * A duration in milliseconds as "HH:mm:ss" (hours keep counting past 24); negative values
     * count as 0.
     */
    public static String converLongTimeToStr(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
