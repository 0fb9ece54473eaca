/*
 * Null-safe text tests. isEmpty is true only for null or zero length, and isBlank is true for
 * whitespace such as "  " as well.
 */
package com.tordevio.core.util;

public final class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
