package com.jalletra.common.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.chonwhite.core.ContextProvider;

/**
 * Shows toasts through the application context. Null or empty texts show nothing.
 */
public class ToastUtil {

    public static void showLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showShort(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    private static void show(String text, int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(ContextProvider.getContext(), text, duration).show();
    }
}
