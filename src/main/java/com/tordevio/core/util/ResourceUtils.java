/*
 * Reads strings, colors and dimensions through the context from FobApp.getAppContext(), so callers
 * need no Context. The exception is getStatusBarHeight, which uses the one passed in.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import com.tordevio.core.FobApp;

/**
 * Resources of the application context.
 */
public final class ResourceUtils {

    public static Resources getResources() {
        return FobApp.getAppContext().getResources();
    }

    public static String getString(int resId) {
        return FobApp.getAppContext().getString(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        return FobApp.getAppContext().getString(resId, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(FobApp.getAppContext(), resId);
    }

    public static int dp2px(float dp) {
        // Same rounding as DensityUtil.dipToPx: 10dp at density 1.5 gives 15.0 + 0.5, cast to 15.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, which yields a height
        // of 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
