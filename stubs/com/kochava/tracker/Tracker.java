// Stand-in for the Kochava tracker's public API (com.kochava.tracker:tracker, not served): no attribution backend; a started tracker reports no GDPR consent, has a device id and answers attribution as retrieved but not attributed, and deeplinks with no destination.
package com.kochava.tracker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kochava.tracker.attribution.InstallAttribution;
import com.kochava.tracker.attribution.InstallAttributionApi;
import com.kochava.tracker.attribution.RetrievedInstallAttributionListener;
import com.kochava.tracker.deeplinks.Deeplink;
import com.kochava.tracker.deeplinks.ProcessedDeeplinkListener;
import com.kochava.tracker.events.Event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import consent.ConsentCallback;
import consent.GdprConsent;

public final class Tracker {

    private static final String TAG = "KVA";
    private static final Tracker INSTANCE = new Tracker();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> identityLinks = new LinkedHashMap<>();
    private volatile String appGuid;
    private volatile String deviceId = "";
    private volatile InstallAttributionApi installAttribution = InstallAttribution.buildFailure();
    private volatile ConsentCallback consentCallback;

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    /** Starts the tracker once; the consent callback is then told the consent state. */
    public synchronized void startWithAppGuid(Context context, String appGuid) {
        if (this.appGuid != null) {
            return;
        }
        this.appGuid = appGuid;
        this.deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
        ConsentCallback callback = consentCallback;
        if (callback != null) {
            main.post(() -> callback.onConsent(GdprConsent.none()));
        }
    }

    /** Stops the tracker; with deleteData its device id and attribution are dropped too. */
    public synchronized void shutdown(Context context, boolean deleteData) {
        appGuid = null;
        if (deleteData) {
            deviceId = "";
            installAttribution = InstallAttribution.buildFailure();
            identityLinks.clear();
        }
    }

    public void setConsentCallback(ConsentCallback callback) {
        this.consentCallback = callback;
    }

    public synchronized void registerIdentityLink(String name, String value) {
        identityLinks.put(name, value);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public InstallAttributionApi getInstallAttribution() {
        return installAttribution;
    }

    public void retrieveInstallAttribution(RetrievedInstallAttributionListener listener) {
        installAttribution = InstallAttribution.buildRetrieved(false);
        InstallAttributionApi result = installAttribution;
        main.post(() -> listener.onRetrievedInstallAttribution(result));
    }

    public void processDeeplink(String path, ProcessedDeeplinkListener listener) {
        main.post(() -> listener.onProcessedDeeplink(Deeplink.buildWithDestination("")));
    }

    /** Called by Event.send(). */
    public void sendEvent(Event event) {
        Log.d(TAG, "event " + event.getName() + " " + event.getData());
    }
}
