/*
 * Reports whether the device runs API level 21 or newer.
 */
package com.dralarex.shadowsocks.utils;

import android.os.Build;

public class SsUtils {

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
