// Stand-in for RxLife's LifecycleScope (com.rxjava.rxlife, not served): disposes when the owner's lifecycle reaches the given event.
package com.rxjava.rxlife;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.disposables.Disposable;

final class LifecycleScope implements Scope, LifecycleEventObserver {
    private final Lifecycle lifecycle;
    private final Lifecycle.Event event;
    private Disposable disposable;

    LifecycleScope(LifecycleOwner owner, Lifecycle.Event event) {
        this.lifecycle = owner.getLifecycle();
        this.event = event;
    }

    @Override
    public void onScopeStart(Disposable d) {
        disposable = d;
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            d.dispose();
            return;
        }
        onMain(() -> lifecycle.addObserver(this));
    }

    @Override
    public void onScopeEnd() {
        onMain(() -> lifecycle.removeObserver(this));
    }

    private static void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event e) {
        if (e == event) {
            disposable.dispose();
            source.getLifecycle().removeObserver(this);
        }
    }
}
