/*
 * Ties a subscriber's EventBus registration to an Android Lifecycle. Attaching registers the
 * subscriber on the default bus and adds this object as a lifecycle observer. On ON_DESTROY, the
 * observer is detached and the subscriber is unregistered. The attach methods all route into
 * observeLifecycle. Any inner observer set there receives each event before the destroy handling
 * runs.
 */
package com.melnovio.common.helper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers a subscriber with {@link EventBus} when attached to a lifecycle
 * and unregisters it once the lifecycle reaches ON_DESTROY.
 *
 * An optional inner observer receives every lifecycle event first.
 */
public class LifecycleEventBus implements LifecycleEventObserver
{
    /**
     * Replaced, not combined, on every attach; observe passes null, so events then go only to the
     * destroy handling.
     */
    private LifecycleEventObserver innerObserver;
    private final Object subscriber;

    public LifecycleEventBus(Object subscriber){
        this.subscriber = subscriber;
    }

    private void registerSubscriber(Lifecycle lifecycle){
        // unregister first so repeated attaching never registers twice
        unregisterSubscriber();
        EventBus.getDefault().register(subscriber);
    }

    private void unregisterSubscriber(){
        // Any exception from the bus is printed and swallowed, so a failed unregister never stops
        // attach or destroy handling.
        try{
            EventBus.getDefault().unregister(subscriber);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static LifecycleEventBus create(Object subscriber){
        return new LifecycleEventBus(subscriber);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner x, @NonNull Lifecycle.Event e) {
        if (innerObserver != null) {
            innerObserver.onStateChanged(x, e);
        }

        if (e == Lifecycle.Event.ON_DESTROY) {
            // Removing the observer first means no later events reach this object until an attach
            // call adds it again.
            x.getLifecycle().removeObserver(this);
            unregisterSubscriber();
        }
    }

    public void observeLifecycle(Lifecycle lifecycle, LifecycleEventObserver observer) {
        // Assigned before addObserver because a lifecycle already past its initial state replays
        // missed events to a new observer during that call, and the inner observer should see
        // them.
        innerObserver = observer;

        // Removing before adding keeps a single registration of this observer when the same
        // instance is attached again.
        lifecycle.removeObserver(this);
        lifecycle.addObserver(this);

        registerSubscriber(lifecycle);
    }

    public void observe(LifecycleOwner lifecycleOwner) {
        observeOwner(lifecycleOwner, null);
    }

    public void observeOwner(LifecycleOwner lifecycleOwner, LifecycleEventObserver observer) {
        observeLifecycle(lifecycleOwner.getLifecycle(), observer);
    }
}
