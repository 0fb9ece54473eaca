// Stand-in for the Kochava tracker's public API: the listener of retrieveInstallAttribution.
package com.kochava.tracker.attribution;

public interface RetrievedInstallAttributionListener {

    void onRetrievedInstallAttribution(InstallAttributionApi installAttribution);
}
