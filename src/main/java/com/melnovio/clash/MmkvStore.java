/*
 * Implements StoreProvider over one MMKV instance opened in multi-process mode, so separate
 * processes opening the same id see the same values. Setters encode directly, and getters decode
 * with the caller's default. The string and string-set getters substitute an empty value for a
 * null result to honour their non-null return.
 */
package com.melnovio.clash;

import androidx.annotation.NonNull;

import com.github.kr328.clash.common.store.StoreProvider;
import com.tencent.mmkv.MMKV;

import java.util.Collections;
import java.util.Set;

public class MmkvStore implements StoreProvider {
    private final MMKV kv;

    public MmkvStore(String s) {
        // The id chooses the MMKV file, so instances built with the same id share data; MMKV must
        // already be initialized.
        kv = MMKV.mmkvWithID(s, MMKV.MULTI_PROCESS_MODE);
    }

    @Override
    public void setLong(@NonNull String s, long value) {
        kv.encode(s, value);
    }

    @Override
    public void setString(@NonNull String s, @NonNull String value) {
        kv.encode(s, value);
    }

    @Override
    public void setBoolean(@NonNull String s, boolean value) {
        kv.encode(s, value);
    }

    @Override
    public void setInt(@NonNull String s, int value) {
        kv.encode(s, value);
    }

    @Override
    public boolean getBoolean(@NonNull String s, boolean defaultValue) {
        return kv.decodeBool(s, defaultValue);
    }

    @Override
    public int getInt(@NonNull String s, int defaultValue) {
        return kv.decodeInt(s, defaultValue);
    }

    @Override
    public long getLong(@NonNull String s, long defaultValue) {
        return kv.decodeLong(s, defaultValue);
    }

    @Override
    @NonNull
    public String getString(@NonNull String s, @NonNull String defaultValue) {
        String value = kv.decodeString(s, defaultValue);
        return value == null ? "" : value;
    }

    @Override
    @NonNull
    public Set<String> getStringSet(@NonNull String s, @NonNull Set<String> defaultValue) {
        // Falls back to an empty set, not defaultValue, when decoding yields null.
        Set<String> value = kv.decodeStringSet(s, defaultValue);
        return value == null ? Collections.emptySet() : value;
    }

    @Override
    public void setStringSet(@NonNull String s, @NonNull Set<String> value) {
        kv.encode(s, value);
    }
}
