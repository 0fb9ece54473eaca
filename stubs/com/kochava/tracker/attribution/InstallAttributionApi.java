// Stand-in for the Kochava tracker's public API: the install attribution result.
package com.kochava.tracker.attribution;

import org.json.JSONObject;

public interface InstallAttributionApi {

    boolean isRetrieved();

    boolean isAttributed();

    JSONObject getRaw();
}
