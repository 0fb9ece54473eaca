// Stand-in for the Kochava tracker's public API: a processed deeplink.
package com.kochava.tracker.deeplinks;

public interface DeeplinkApi {

    /** The destination to open; empty when there is none. */
    String getDestination();
}
