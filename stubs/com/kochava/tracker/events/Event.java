// Stand-in for the Kochava tracker's public API: an event built by type or name, its data set, then sent through the tracker.
package com.kochava.tracker.events;

import com.kochava.tracker.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Event {

    private final String name;
    private final Map<String, Object> data = new LinkedHashMap<>();

    private Event(String name) {
        this.name = name;
    }

    public static Event buildWithEventType(EventType type) {
        return new Event(type.getName());
    }

    public static Event buildWithEventName(String name) {
        return new Event(name);
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Event setAdNetworkName(String value) {
        data.put("ad_network_name", value);
        return this;
    }

    public Event setAdType(String value) {
        data.put("ad_type", value);
        return this;
    }

    public Event setAdPlacement(String value) {
        data.put("placement", value);
        return this;
    }

    public Event setName(String value) {
        data.put("name", value);
        return this;
    }

    public Event setDuration(double value) {
        data.put("duration", value);
        return this;
    }

    public Event setUri(String value) {
        data.put("uri", value);
        return this;
    }

    public void send() {
        // Sending here only logs the name and data through the stub Tracker, while Kochava queues
        // the event for its servers.
        Tracker.getInstance().sendEvent(this);
    }
}
