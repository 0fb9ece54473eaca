package com.melnovio.common.line.available;

/**
 * Posted once by a probe when its check ends; groupName is the test group it counts against.
 */
public class AvailableEvent {
    public final String groupName;
    public final AvailableResult result;
    public final BaseAvailable available;

    public AvailableEvent(String groupName, AvailableResult result, BaseAvailable available) {
        this.groupName = groupName;
        this.result = result;
        this.available = available;
    }
}
