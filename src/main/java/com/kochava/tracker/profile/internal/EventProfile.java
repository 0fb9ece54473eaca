package com.kochava.tracker.profile.internal;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Encapsulates the profile data required by events.
 */
@androidx.annotation.AnyThread
public interface EventProfile extends BaseProfile
{
    /**
     * Returns the default event parameters.
     *
     * @return The event parameters.
     */
    @NonNull
    JsonMap getEventParameters();

    /**
     * Sets new default event parameters.
     *
     * @param value The new default event parameters.
     */
    void setEventParameters(@NonNull final JsonMap value);
}
