package com.chonwhite.ui;

import android.content.res.Resources;

/**
 * Unit conversions with the display density; no Context is needed.
 */
public class DimensionUtil {

    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
