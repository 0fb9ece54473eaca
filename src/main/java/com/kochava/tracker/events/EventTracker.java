package com.kochava.tracker.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import java.util.Map;

import org.json.JSONObject;

/**
 * EventTracker is the interface for event tracking behavior.
 */
@AnyThread
public interface EventTracker
{
    /**
     * Sets a custom value to all events and launches.
     *
     * @param key   The name of the field received at the endpoint.
     * @param value The value at the endpoint.
     */
    void setCustomBoolean( @NonNull String key, @Nullable Boolean value );

    /**
     * Sets a custom value to all events and launches.
     *
     * @param key   The name of the field received at the endpoint.
     * @param value The value at the endpoint.
     */
    void setCustomNumber( @NonNull String key, @Nullable Double value );

    /**
     * Sets a custom value to all events and launches.
     *
     * @param key   The name of the field received at the endpoint.
     * @param value The value at the endpoint.
     */
    void setCustomString( @NonNull String key, @Nullable String value );

    /**
     * Sets a custom value to all events and launches.
     *
     * @param key   The name of the field received at the endpoint.
     * @param value The value at the endpoint.
     */
    void setCustomJson( @NonNull String key, @NonNull JSONObject value );

    /**
     * Sets a custom value to all events and launches.
     *
     * @param key   The name of the field received at the endpoint.
     * @param value The value at the endpoint.
     */
    void setCustomBundle( @NonNull String key, @NonNull Bundle value );

    /**
     * Sets a custom value to all events and launches.
     *
     * @param key    The name of the field received at the endpoint.
     * @param bundle The value at the endpoint.
     */
    void setCustomMap( @NonNull String key, @NonNull Map<String, Object> bundle );

    /**
     * Sends an {@link Event}.
     *
     * @param event The event to send. <b>Must not be {@code null}</b>.
     */
    void sendEvent( @NonNull Event event );

    /**
     * Sends an event with the given event name. <b>Must not be {@code null}</b>.
     * @param eventName The event name.
     */
    void send( @NonNull String eventName );

    /**
     * Sets and associates a Google play receipt. <b>Must not be {@code null}</b>.
     * @param receiptJson The json.
     * @param receiptSignature The signature.
     */
    void setGooglePlayReceipt( @NonNull String receiptJson,
            @NonNull String receiptSignature );

    /**
     * Associates the user's identity. <b>May be Null</b>
     * @param user_id User's identity.
     */
    void setUserId(@Nullable String user_id);
}
