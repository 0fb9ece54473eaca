package com.kochava.core.log.internal;

import androidx.annotation.NonNull;

/**
 * Listens to log entries created from a SDK Log.
 */
@androidx.annotation.AnyThread
public interface LogEntryListener
{
    /**
     * Fires when the log has created its log entry.
     *
     * @param entry The log entry.
     */
    void onEntry( @NonNull LogEntry entry );
}
