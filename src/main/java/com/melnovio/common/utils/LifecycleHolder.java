/*
 * Exposes a lifecycle whose state changes only through setState, which lets a plain object serve
 * as a LifecycleOwner for observers.
 */
package com.melnovio.common.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * 生命周期持有者
 */
public class LifecycleHolder implements LifecycleOwner {
    private final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    @NonNull
    public Lifecycle getLifecycle() {
        return registry;
    }

    public void setState(Lifecycle.State state) {
        registry.setCurrentState(state);
    }
}
