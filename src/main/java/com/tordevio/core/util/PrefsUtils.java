/*
 * Each call resolves the SpUtils for the current file name afresh, so setFileName takes effect on
 * the next put or get. put dispatches on the runtime type of the value and get on the runtime type
 * of the default. The remaining methods forward to these two or go straight to SpUtils.
 */
package com.tordevio.core.util;

import android.content.Context;

import java.util.Set;

/**
 * Static key-value access to the app's preferences, kept through {@link SpUtils}. The stored type
 * follows the value (String, Integer, Boolean, Float, Long, Set of String; anything else is kept
 * as its toString()); a read answers with the type of its default value. The file is SpUtils'
 * default one unless {@link #setFileName(String)} names another (a secondary process does).
 */
public final class PrefsUtils {
    /**
     * Volatile, so a name set on one thread is seen by reads on others; while it is null,
     * getByName receives null.
     */
    private static volatile String fileName;

    public static void setFileName(String name) {
        fileName = name;
    }

    private static SpUtils sp() {
        return SpUtils.getByName(fileName);
    }

    /**
     * The first matching instanceof wins. A null value falls through every test to the last branch
     * and is passed on as a null string.
     */
    public static void put(String key, Object value) {
        SpUtils sp = sp();
        if (value instanceof String) {
            sp.putString(key, (String) value);
        } else if (value instanceof Integer) {
            sp.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            sp.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            sp.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            sp.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            // Callers must pass only String elements, because this cast is not checked.
            sp.putStringSet(key, (Set<String>) value);
        } else {
            sp.putString(key, value == null ? null : value.toString());
        }
    }

    public static void put(Context context, String key, Object value) {
        put(key, value);
    }

    public static void putValue(Context context, String key, Object value) {
        put(key, value);
    }

    public static void putString(String key, String value) {
        sp().putString(key, value);
    }

    public static void putLong(String key, long value) {
        sp().putLong(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue) {
        SpUtils sp = sp();
        Object value;
        // The default picks the getter, so get("count", 0) reads an int and get("name", "") reads
        // a string.
        if (defaultValue instanceof String) {
            value = sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Set) {
            value = sp.getStringSet(key, (Set<String>) defaultValue);
        } else {
            // With a null default, or a type not listed above, the stored object comes back as is,
            // whatever its type, or the default comes back when the key is absent. A mismatched T
            // then fails only at the caller's cast.
            value = sp.contains(key) ? sp.getAll().get(key) : defaultValue;
        }
        return (T) value;
    }

    public static <T> T get(Context context, String key, T defaultValue) {
        return get(key, defaultValue);
    }

    public static <T> T getValue(Context context, String key, T defaultValue) {
        return get(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        sp().remove(key);
    }
}
