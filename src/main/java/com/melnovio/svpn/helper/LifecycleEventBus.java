/*
 * Ties an EventBus subscriber's registration to a lifecycle owner: bind adds this object as the
 * owner's observer and registers the subscriber, each lifecycle event goes first to the optional
 * delegate, and ON_DESTROY removes the observer and unregisters the subscriber.
 */
package com.melnovio.svpn.helper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import org.greenrobot.eventbus.EventBus;

public class LifecycleEventBus implements LifecycleEventObserver {

    private LifecycleEventObserver observer;

    private final Object subscriber;

    public LifecycleEventBus(Object subscriber) {
        this.subscriber = subscriber;
    }

    private void register(LifecycleOwner owner) {
        // Unregistering first keeps a repeated bind from registering the subscriber twice; any
        // exception there is only printed.
        unregister();

        EventBus.getDefault().register(subscriber);
    }

    private void unregister() {
        try {
            EventBus.getDefault().unregister(subscriber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LifecycleEventBus of(Object subscriber) {
        return new LifecycleEventBus(subscriber);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        if (observer != null) {
            observer.onStateChanged(owner, event);
        }

        if (event == Lifecycle.Event.ON_DESTROY) {
            owner.getLifecycle().removeObserver(this);
            unregister();
        }
    }

    public void observe(LifecycleOwner owner) {
        bind(owner, null);
    }

    public void bind(LifecycleOwner owner, LifecycleEventObserver observer) {
        this.observer = observer;
        // Removing before adding keeps one copy of this observer when bind is repeated.
        owner.getLifecycle().removeObserver(this);
        owner.getLifecycle().addObserver(this);
        register(owner);
    }
}
