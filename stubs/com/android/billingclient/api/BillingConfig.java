// Stand-in for Google Play Billing (com.android.billingclient:billing 6.x, not served): a store with no products and no purchases; only a test's own call adds them.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String json) {
        String code = "";
        try {
            code = new JSONObject(json).optString("countryCode");
        } catch (JSONException ignored) {
        }
        this.countryCode = code;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
