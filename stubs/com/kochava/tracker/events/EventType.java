// Stand-in for the Kochava tracker's public API: the standard event types the app sends.
package com.kochava.tracker.events;

public final class EventType {

    public static final EventType AD_VIEW = new EventType("_AdView");
    public static final EventType DEEPLINK = new EventType("_Deeplink");

    private final String name;

    private EventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
