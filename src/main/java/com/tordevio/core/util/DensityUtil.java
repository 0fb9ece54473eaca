/*
 * Converts density-independent pixels to whole pixels, and the other two methods are aliases of
 * dipToPx.
 */
package com.tordevio.core.util;

import android.content.Context;

public final class DensityUtil {

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive input: 8dp at
        // density 2.75 is 22.0 + 0.5, giving 22, and 3dp at density 1.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dipToPx(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dipToPx(context, dp);
    }
}
