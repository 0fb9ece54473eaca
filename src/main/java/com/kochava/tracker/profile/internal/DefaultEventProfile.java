/*
 * Keeps the default event parameters in memory and mirrors them to a key-value store under one
 * key. The setter writes both copies, loadFromStorage replaces the field with the stored copy, and
 * resetOnClear empties it after a clear; all four methods synchronize on the instance.
 */
package com.kochava.tracker.profile.internal;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.storage.KeyValueStore;

import json.JsonMap;
import json.JsonObjectWrapper;

@androidx.annotation.AnyThread
public final class DefaultEventProfile extends AbstractProfile implements EventProfile
{
    /**
     * Starts empty, so getEventParameters never returns null before storage loads.
     */
    private JsonMap eventParameters = JsonObjectWrapper.create();

    /*package*/ DefaultEventProfile(final KeyValueStore keyValueStore)
    {
        super(keyValueStore);
    }

    @Override
    @NonNull
    public synchronized JsonMap getEventParameters()
    {
        return eventParameters;
    }

    @WorkerThread
    @Override
    protected synchronized void loadFromStorage()
    {
        eventParameters = store.getJsonArrayStrict("event.default_parameters", true);
    }

    @Override
    protected synchronized void resetOnClear(final boolean justCleared)
    {
        if (justCleared) {
            // When justCleared is false, the current parameters are kept.
            eventParameters = JsonObjectWrapper.create();
        }
    }

    @Override
    public synchronized void setEventParameters(@NonNull final JsonMap eventParameters)
    {
        this.eventParameters = eventParameters;

        // Uses the same key as loadFromStorage, so a later load restores these parameters.
        store.putJsonArray("event.default_parameters", eventParameters);
    }
}
