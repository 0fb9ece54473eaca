package com.kochava.tracker.profile.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonArray2;
import json.JsonMap;

/**
 * Encapsulates the profile data required by sessions.
 */
@androidx.annotation.AnyThread
public interface SessionProfile extends BaseProfile
{

    /**
     * Returns the session enabled state.
     *
     * @return True if the session is enabled.
     */
    boolean isSessionEnabled();

    /**
     * Updates the session enabled state.
     *
     * @param value True if enabled.
     */
    void setSessionEnabled(boolean value);

    /**
     * Returns if the session is active or not.
     *
     * @return True if the session is active.
     */
    boolean isSessionActive();

    /**
     * Returns the active session token.
     *
     * @return The session token.
     */
    @Nullable
    String getSessionToken();

    /**
     * Returns the last session time.
     *
     * @return The last session time.
     */
    long getLastSessionTime();

    /**
     * Returns if the session is paused.
     *
     * @return True if the session is paused.
     */
    boolean isSessionPaused();

    /**
     * Updates if the session should be paused.
     *
     * @param value True if paused.
     */
    void setSessionPaused(boolean value);

    /**
     * Returns the default session parameters.
     *
     * @return The default session parameters.
     */
    @NonNull
    JsonMap getSessionParameters();

    /**
     * Sets the default session parameters.
     *
     * @param value The new default session parameters.
     */
    void setSessionParameters(@NonNull final JsonMap value);

    /**
     * Sets the active session token to a new value.
     *
     * @param value The new session token.
     */
    void setSessionToken(@Nullable final String value);

    /**
     * Updates the last session time.
     *
     * @param value The new session time.
     */
    void setLastSessionTime(long value);

    /**
     * Returns the session attributes.
     *
     * @return The session attributes.
     */
    JsonArray2 getSessionAttributes();

    /**
     * Sets the session attributes.
     *
     * @param value The new session attributes.
     */
    void setSessionAttributes(@NonNull final JsonArray2 value);
}
