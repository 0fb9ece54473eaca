/*
 * Reads the display size in pixels from the context's resources, so the values follow the
 * configuration those resources currently reflect.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        // One metrics read serves both values, so width and height come from the same snapshot.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
