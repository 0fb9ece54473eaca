package com.kochava.core.log.internal;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import annotations.Contract;

@androidx.annotation.AnyThread
public interface LogController
{
    /**
     * The level range reaches 7, one above the highest level that log accepts.
     */
    @IntRange( from = 2L, to = 7L )
    int getLevel();

    void setLevel( @IntRange( from = 2L, to = 7L ) int value );

    void addListener( @NonNull LogEntryListener entryListener );

    /**
     * Only levels 2 to 6 are valid here. The entry may be any object, or null.
     */
    void log( @IntRange( from = 2L, to = 6L ) int level,
              @NonNull @Size( max = 13L ) String module,
              @NonNull String feature,
              @Nullable Object entry );

    void flush();

    /**
     * Creates a new logger which assigns a new tag to the log entries.
     *
     * @param module  The module.
     * @param feature The feature.
     * @return The new log.
     */
    @Contract( "_, _ -> new" )
    @NonNull
    DiagnosticLogger createLogger( @NonNull @Size( max = 13L ) String module,
                                   @NonNull String feature );

    /**
     * Resets the log.
     */
    void reset();
}
