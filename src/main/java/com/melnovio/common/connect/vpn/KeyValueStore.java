/*
 * Declares a typed key-value store with put, get and remove operations for primitives, strings,
 * string sets and byte arrays. Each getter takes the value to return when nothing usable is
 * stored.
 */
package com.melnovio.common.connect.vpn;

import java.util.Set;

public interface KeyValueStore {
    void remove(String key);

    void putLong(String key, long v);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putFloat(String key, float value);

    boolean getBoolean(String key, boolean defaultValue);

    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    Set<String> getStringSet(String key, Set<String> defaultValue);

    void putStringSet(String key, Set<String> values);

    double getDouble(String key, double defaultValue);

    void putBytes(String key, byte[] value);

    byte[] getBytes(String key, byte[] defaultValue);
}
