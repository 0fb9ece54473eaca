// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/** A network adapter's SDK start: it reports success once the network SDK is started. */
public abstract class ATInitMediation {
    public void setUserDataConsent(Context context, boolean consent, boolean isEUTraffic) {
    }

    public void initSDK(Context context, Map<String, Object> serviceExtras, MediationInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }
}
