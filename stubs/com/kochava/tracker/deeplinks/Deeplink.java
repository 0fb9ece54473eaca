// Stand-in for the Kochava tracker's public API: a processed deeplink with its destination.
package com.kochava.tracker.deeplinks;

public final class Deeplink implements DeeplinkApi {

    private final String destination;

    private Deeplink(String destination) {
        this.destination = destination;
    }

    public static DeeplinkApi buildWithDestination(String destination) {
        return new Deeplink(destination == null ? "" : destination);
    }

    @Override
    public String getDestination() {
        return destination;
    }
}
