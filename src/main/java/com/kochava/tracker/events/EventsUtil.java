/*
 * Final class with no members that cannot be instantiated, since its only constructor is private.
 */
package com.kochava.tracker.events;

public final class EventsUtil
{
    private EventsUtil() {}
}
