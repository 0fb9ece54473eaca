/*
 * Keeps a synchronized set of blocked keys, where each added HostAddress contributes both its
 * hostname and its raw form, plus two unsynchronized public flags that callers set directly.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import java.util.Collections;

import java.util.HashSet;
import java.util.Set;

public class HostBlocklist {

    public boolean hostBlocked;
    public boolean authorityBlocked;

    private final Set<String> entries =
            Collections.synchronizedSet(new HashSet<>());

    public void addKey(String key) {
        entries.add(key);
    }

    public void addEntry(@NonNull HostAddress entry) {
        addKey(entry.getHostname());
        addKey(entry.getRaw());
    }

    public boolean containsKey(String entry) {
        return entries.contains(entry);
    }
}
