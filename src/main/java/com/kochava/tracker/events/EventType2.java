package com.kochava.tracker.events;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

/**
 * A type of event to be sent to {@link EventTracker#sendEvent(Event)}.
 */
@AnyThread
public interface EventType2
{
    /**
     * The name of the event. See {@link Event#getName()} for more information.
     * @return The event name.
     */
    @NonNull
    String getName();
}
