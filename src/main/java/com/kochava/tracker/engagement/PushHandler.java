package com.kochava.tracker.engagement;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import com.kochava.tracker.engagement.push.PushType;

import java.util.Map;

import pushmessage.PushMessage;

/**
 * Used for internal processing.
 */
@AnyThread
public interface PushHandler
{
    /**
     * Determines the push type.
     *
     * @param data The push instruction set.
     *
     * @return The push type.
     */
    @NonNull PushType getPushType( @NonNull final Map<String, String> data );

    /**
     * Processes a push.
     *
     * @param type The push data.
     */
    @NonNull PushMessage processPush( @NonNull final Map<String, String> type )
            throws IllegalArgumentException, IllegalStateException;

    /**
     * Enables or disables push.
     *
     * @param pushEnabled {@code true} to enable pushes. {@code false} to disable pushes.
     */
    void setPushEnabled( final boolean pushEnabled );

    /**
     * Sets a push token.
     *
     * @param pushToken The push token.
     */
    void setPushToken( @NonNull final String pushToken );

    /**
     * Reports whether or not a given intent is from a push.
     *
     * @param intent The intent to be checked.
     */
    boolean isPushIntent(@NonNull final Intent intent );
}
