// Stand-in for Clash for Android's key-value store interface (not served).
package com.github.kr328.clash.common.store;

import java.util.Set;

public interface StoreProvider {
    int getInt(String key, int defaultValue);

    void setInt(String key, int value);

    long getLong(String key, long defaultValue);

    void setLong(String key, long value);

    String getString(String key, String defaultValue);

    void setString(String key, String value);

    boolean getBoolean(String key, boolean defaultValue);

    void setBoolean(String key, boolean value);

    Set<String> getStringSet(String key, Set<String> defaultValue);

    void setStringSet(String key, Set<String> value);
}
