/*
 * Static key-value store over MMKV that hides storage failures: each put swallows exceptions, and
 * each get falls back to the caller's default after the exception is printed and logged. init must
 * run before the first read or write, because the shared instance is created lazily on first use
 * and MMKV needs its root directory set first. The single instance is opened in multi-process
 * mode, so separate processes of the app share the same data.
 */
package com.dralarex.shadowsocks.utils;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.tencent.mmkv.MMKV;

import java.util.Set;

/**
 * 存储工具類
 */
public class StoreUtils {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile MMKV instance;

    /**
     * 初始化（仅仅设置 MMKV 根目录）
     * @param context
     */
    public static void init(final Context context) {
        MMKV.initialize(context.getApplicationContext());
    }

    private static MMKV getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from opening it twice.
        if (instance == null) {
            synchronized (StoreUtils.class) {
                if (instance == null) {
                    // A null crypt key opens the default store without encryption, and
                    // MULTI_PROCESS_MODE lets the app's other processes share it.
                    instance = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null);
                }
            }
        }
        return instance;
    }

    /**
     * 儲存boolean
     *
     * @param key   键
     * @param value 值
     */
    public static void putBool(final String key, boolean value) {
        try {
            // Write errors never reach the caller; the value is simply not stored.
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    public static void putInt(final String key, int value) {
        try {
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }


    public static int getInt(final String key, int defaultValue) {
        try {
            // A failure returns defaultValue, and so does a missing key, so callers cannot tell
            // the two apart.
            return getInstance().decodeInt(key, defaultValue);
        } catch (Exception e) {
            throwIfDebugging(e);
            return defaultValue;
        }
    }

    public static void putLong(final String key, long value) {
        try {
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }


    public static long getLong(final String key, long defaultValue) {
        try {
            return getInstance().decodeLong(key, defaultValue);
        } catch (Exception e) {
            throwIfDebugging(e);
            return defaultValue;
        }
    }

    public static void putFloat(final String key, float value) {
        try {
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }


    public static float getFloat(final String key, float defaultValue) {
        try {
            return getInstance().decodeFloat(key, defaultValue);
        } catch (Exception e) {
            throwIfDebugging(e);
            return defaultValue;
        }
    }

    public static void putDouble(final String key, double value) {
        try {
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }


    public static double getDouble(final String key, double defaultValue) {
        try {
            return getInstance().decodeDouble(key, defaultValue);
        } catch (Exception e) {
            throwIfDebugging(e);
            return defaultValue;
        }
    }

    public static void putBytes(final String key, byte[] value) {
        try {
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }


    public static byte[] getBytes(final String key, byte[] defaultValue) {
        try {
            // For bytes, strings and string sets the default may be null, and then a missing key
            // or a failure returns null.
            return getInstance().decodeBytes(key, defaultValue);
        } catch (Exception e) {
            throwIfDebugging(e);
            return defaultValue;
        }
    }

    public static void putString(final String key, String value) {
        try {
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }


    public static String getString(final String key, String defaultValue) {
        try {
            return getInstance().decodeString(key, defaultValue);
        } catch (Exception e) {
            throwIfDebugging(e);
            return defaultValue;
        }
    }


    public static void putStringSet(final String key, Set<String> value) {
        try {
            getInstance().encode(key, value);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }


    public static Set<String> getStringSet(final String key, Set<String> defaultValue) {
        try {
            return getInstance().decodeStringSet(key, defaultValue);
        } catch (Exception e) {
            throwIfDebugging(e);
            return defaultValue;
        }
    }

    /**
     * 删除key
     *
     * @param key
     */
    public static void deleteKey(final String key) {
        try {
            getInstance().removeValueForKey(key);
        } catch (Exception e) {
            throwIfDebugging(e);
        }
    }

    /**
     * 打印并记录异常
     *
     * @param e Exception
     */
    private static void throwIfDebugging(Exception e) {
        // Nothing is rethrown here: the stack trace goes to standard error, a class@message line
        // goes to the error log, and the caller continues with its fallback.
        e.printStackTrace();
        LogUtils.e(e.getClass() + "@" + e.getMessage());
    }
}
