/*
 * Per-test record of keys to skip on the next attempt, plus startup and retry flags. Keys go into
 * a synchronized set, so adds and lookups may come from different threads, and nothing removes
 * them.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import java.util.DesugarCollections;

import java.util.HashSet;
import java.util.Set;

public class TestMemo {
    private final Set<String> excludeKeys;
    public boolean isStartup;
    public boolean isRetry;

    {
        excludeKeys = DesugarCollections.synchronizedSet(new HashSet<>());
    }

    public void excludeKeyNext(String key) {
        excludeKeys.add(key);
    }

    /**
     * Adds both the hostname and the authority, so either key matches the entry.
     */
    public void excludeNextWithHostAndAuthorityFrom(@NonNull ApiEntry entry) {
        excludeKeyNext(entry.getHostname());
        excludeKeyNext(entry.getAuthority());
    }

    public boolean isExcluded(String key) {
        if (excludeKeys.contains(key)) {
            return true;
        }
        return false;
    }
}
