/*
 * Static wrappers over PrefsUtils that keep failures from reaching callers: reads fall back to the
 * given default, writes report errors through RxErrorUtils and store nothing, and null values are
 * rejected up front. The encoded variants store strings as Base64 text.
 */
package com.melnovio.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.PrefsUtils;

import java.nio.charset.StandardCharsets;

public class SafePreferences {

    private static class UnexpectedNullException extends IllegalArgumentException {
        public UnexpectedNullException(String s) {
            super(s);
        }
    }

    private static void requireNonNull(Object value) {
        if (value == null) {
            throw new UnexpectedNullException("value cannot be null");
        }
    }

    /**
     * Unlike the other methods, passes the app context from FobApp explicitly.
     */
    public static void remove(@NonNull String key) {
        PrefsUtils.remove(FobApp.getAppContext(), key);
    }

    public static int getInt(String key, int defaultValue) {
        return get(key, defaultValue);
    }

    /**
     * A null default is rejected, printed and returned, so the result is null; any other failure
     * also yields the default.
     */
    public static <T> T get(String key, T defaultValue) {
        try {
            requireNonNull(defaultValue);
            return (T) PrefsUtils.get(key, defaultValue);
        } catch (UnexpectedNullException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void putObject(String key, Object object) {
        putValue(key, object);
    }

    public static long getLong(String key, long defaultValue) {
        return get(key, defaultValue);
    }

    public static void putLong(@NonNull String key, long value) {
        putValue(key, value);
    }

    public static void putInt(@NonNull String key, int value) {
        putValue(key, value);
    }

    public static void putDouble(@NonNull String key, double value) {
        putValue(key, value);
    }
    public static void putBoolean(@NonNull String key, boolean value) {
        putValue(key, value);
    }

    /**
     * Null is stored as an empty string, so a later read returns "" rather than the caller's
     * default.
     */
    public static void putString(@NonNull String key, @Nullable String value) {
        putValue(key, null == value ? "" : value);
    }

    /**
     * A missing key (read as ""), an empty stored value and text that fails to decode all give
     * null.
     */
    @Nullable
    public static String getDecodedString(String key) {
        String encoded = get(key, "");
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        try {
            byte[] b = Base64.decode(encoded.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            return new String(b, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Null or empty input stores "", which getDecodedString turns back into null; e.g. "abc" is
     * stored as YWJj followed by a newline, since DEFAULT wraps its output.
     */
    public static void putEncodedString(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            putValue(key, "");
            return;
        }

        byte[] b = Base64.encode(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        putValue(key, new String(b, StandardCharsets.UTF_8));
    }

    /**
     * A null value is caught here and reported like any PrefsUtils failure.
     */
    private static void putValue(String key, Object value) {
        try {
            requireNonNull(value);
            PrefsUtils.put(key, value);
        } catch (Exception e) {
            RxErrorUtils.reportError(e);
        }
    }

}
