// Stand-in for the Kochava tracker's public API: an install attribution result, not yet retrieved or retrieved.
package com.kochava.tracker.attribution;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstallAttribution implements InstallAttributionApi {

    private final boolean retrieved;
    private final boolean attributed;
    private final JSONObject raw;

    private InstallAttribution(boolean retrieved, boolean attributed, JSONObject raw) {
        this.retrieved = retrieved;
        this.attributed = attributed;
        this.raw = raw;
    }

    public static InstallAttributionApi buildFailure() {
        return new InstallAttribution(false, false, new JSONObject());
    }

    public static InstallAttributionApi buildRetrieved(boolean attributed) {
        // The raw JSON holds only an "attribution" key set to "true" or "false", not the
        // attribution data Kochava returns.
        JSONObject raw = new JSONObject();
        try {
            raw.put("attribution", String.valueOf(attributed));
        } catch (JSONException ignore) {
        }
        return new InstallAttribution(true, attributed, raw);
    }

    @Override
    public boolean isRetrieved() {
        return retrieved;
    }

    @Override
    public boolean isAttributed() {
        return attributed;
    }

    @Override
    public JSONObject getRaw() {
        return raw;
    }
}
