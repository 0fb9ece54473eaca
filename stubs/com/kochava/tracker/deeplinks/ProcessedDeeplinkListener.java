// Stand-in for the Kochava tracker's public API: the listener of processDeeplink.
package com.kochava.tracker.deeplinks;

public interface ProcessedDeeplinkListener {

    void onProcessedDeeplink(DeeplinkApi deeplink);
}
