package com.chonwhite.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit when the resulting text is empty, not yet a number (such as "."), or a number
 * within [min, max]; otherwise the edit is refused.
 */
public class RangeInputFilter implements InputFilter {

    private final double min;
    private final double max;

    public RangeInputFilter(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        double value;
        try {
            value = Double.parseDouble(result);
        } catch (NumberFormatException e) {
            return null;
        }
        if (value >= min && value <= max) {
            return null;
        }
        // Keeping the replaced text refuses insertions and deletions alike.
        return dest.subSequence(dstart, dend);
    }
}
