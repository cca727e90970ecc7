package com.jalletra.common.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Number formatting for display.
 */
public class Format {

    /**
     * Formats a decimal with at most three places and no trailing zeros, so a difference such as
     * 31.1 - 30.5 shows as "0.6" instead of its binary noise.
     */
    public static String format(double value) {
        DecimalFormat format = new DecimalFormat("0.###");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
