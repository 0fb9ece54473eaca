// Stand-in for Google Play Billing (com.android.billingclient:billing 6.x, not served): a store with no products and no purchases; only a test's own call adds them.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserChoiceDetails {
    private final JSONObject json;

    UserChoiceDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getExternalTransactionToken() {
        return json.optString("externalTransactionToken");
    }

    public String getOriginalExternalTransactionId() {
        return json.optString("originalExternalTransactionId", null);
    }
}
