/*
 * Drives install attribution through the Kochava Tracker SDK and exposes the result through the
 * AttributionSdk and EventTracker getters. The constructor restores values persisted in
 * SafePreferences. initialize starts the SDK and registers a consent callback, which either
 * applies an attribution that is already retrieved or requests one while a timeout watchdog runs.
 * applyAttribution parses the raw JSON, persists it and passes it to storeAttribution, which sets
 * the shared volatile fields that the getters read. attachContext and pause add throttled retries,
 * and ReportManager's attribution listener is told about attributing, success and timeouts.
 */
package com.melnovio.common.analytics;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.AppUtils;
import com.kochava.tracker.Tracker;
import com.kochava.tracker.attribution.InstallAttribution;
import com.kochava.tracker.attribution.InstallAttributionApi;
import com.kochava.tracker.deeplinks.DeeplinkApi;
import com.kochava.tracker.events.Event;
import com.kochava.tracker.events.EventType;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.RateLimiter;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.utils.ThreadUtils;
import consent.Consent;
import app.executor.TaskPoster;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionTracker implements AttributionSdk, EventTracker {
    private static final String DECODE_ONCE_KEY = "key_kva_decode_once";

    private static final String REFERRER_URL_KEY = "key_kva_referrer_url";
    private static final String REFERRER_NETWORK_KEY = "key_kva_referrer_network";
    private static final String REFERRER_NETWORK_ID_KEY = "key_kva_referrer_network_id";

    private static final String LAUNCH_ROUTE_KEY = "key_kva_launch_route";
    private static final String LAUNCHED_ROUTE_KEY = "key_kva_launched_route";

    private static final String UTM_SOURCE_KEY = "key_kva_utm_source";
    private static final String UTM_CAMPAIGN_KEY = "key_kva_utm_campaign";
    private static final String UTM_CAMPAIGN_ID_KEY = "key_kva_utm_campaign_id";
    private static final String UTM_INSTALL_TIMESTAMP_KEY = "key_kva_utm_install_timestamp";
    private static final String IDENTITY_ID_KEY = "key_kva_identity_id";
    private static final String ORIGINAL_IDENTITY_ID_KEY = "key_kva_o_identity_id";

    private static final String ATTRIBUTE_ROUND_KEY = "key_kva_attribute_round";

    private static final String HAS_REPORTED_AD_KEY = "key_has_report_ad_once";

    public static final String APP_GUID_KEY = "kva-app-guid";

    /**
     * Restores the last persisted attribution so the getters can answer before the SDK reports; on
     * first run every value is its empty default.
     */
    public AttributionTracker() {
        String url = SafePreferences.get(REFERRER_URL_KEY, "");
        String network = SafePreferences.get(REFERRER_NETWORK_KEY, "");
        String networkId = SafePreferences.get(REFERRER_NETWORK_ID_KEY, "");
        String utmSource = SafePreferences.get(UTM_SOURCE_KEY, "");
        String utmCampaign = SafePreferences.get(UTM_CAMPAIGN_KEY, "");
        String utmCampaignId = SafePreferences.get(UTM_CAMPAIGN_ID_KEY, "");
        String identityId = SafePreferences.get(IDENTITY_ID_KEY, "");
        Long utmTime = SafePreferences.get(UTM_INSTALL_TIMESTAMP_KEY, 0L);
        utmTime.longValue();
        updateDeviceIdIfChanged(identityId);
        storeAttribution(url, network, networkId, utmSource, utmCampaign, utmCampaignId, utmTime);
    }

    /**
     * An empty destination hands back the original URI, otherwise the destination string is
     * parsed; a null consumer receives nothing.
     */
    private static void dispatchDeeplink(Consumer<Uri> consumer, Uri original, DeeplinkApi data) {
        if (data.getDestination().isEmpty()) {
            if (consumer != null) {
                consumer.accept(original);
            }
        } else if (consumer != null) {
            consumer.accept(Uri.parse(data.getDestination()));
        }
    }

    /**
     * Holds the values last sent as identity links. ConcurrentHashMap rejects null values, which
     * is why setCustomParams skips them.
     */
    private final Map<String, String> attributionExtras = new ConcurrentHashMap<>();
    private final AtomicBoolean adReported = new AtomicBoolean(false);
    /**
     * Gates onTrackerAttribution; once it refuses a request, the SDK is shut down.
     */
    private final RateLimiter retryLimiter = new RateLimiter(30L, TimeUnit.SECONDS.toMillis(1L));
    /**
     * Ensures that the shutdown request in onTrackerAttribution is made at most once.
     */
    private final AtomicBoolean trackerStarted = new AtomicBoolean(false);
    private volatile String deviceId;

    private volatile String network;
    private volatile String referrerUrl;
    private volatile String attributedNetwork;
    private volatile String campaignName;
    private volatile String campaignId;
    private volatile Long installTimestamp;

    /**
     * Elapsed time of the first applied attribution, or -1 until then, which getAttributionDelay
     * reads as not yet attributed.
     */
    private volatile long attributedTime = -1;
    private volatile long sessionStartTime;
    private volatile long lastRetrieveTime;
    private volatile long attributingStartTime; // the time when start attributing
    /**
     * Becomes true in onTrackerAttribution. Until then, timeouts use the 3-minute setup limit and
     * retryAttribution restarts the SDK.
     */
    private volatile boolean attributeStarted =
            false;
    private volatile long attributeRequestTime;
    /**
     * Set to a failure result in initialize, so scheduleRetrieve can act before the SDK answers.
     */
    private volatile InstallAttributionApi attributionResult;
    private volatile boolean attributed = false;            // attributed
    private volatile boolean organic = false;
    private volatile boolean attributionValid = true;
    private volatile String appGuid;
    private volatile Runnable timeoutTask;
    /**
     * Elapsed time at which the current timeout was scheduled, or -1 after cancelTimeout; a posted
     * task whose token differs does nothing.
     */
    private volatile long timeoutToken;
    private volatile Integer attributionStatusCode;

    private void putAttribute(String key, String value) {
        String old = attributionExtras.get(key);
        // Registers an identity link only when the value changed, so repeated identical params are
        // not sent again.
        if (old == null || !TextUtils.equals(old, value)) {
            attributionExtras.put(key, value);
            Tracker.getInstance().registerIdentityLink(key, value);
        }
    }

    private void cancelTimeout() {
        // Clears the field before removing the callback, so a run already under way finds no task
        // in checkTimeout and stops.
        Runnable r = timeoutTask;
        timeoutTask = null;
        timeoutToken = -1L;
        if (r != null) {
            ThreadUtils.removeCallbacks2(r);
        }
    }

    @Override
    public void initialize(@NonNull Application application, @NonNull Bundle config) {
        final String guid = config.getString(APP_GUID_KEY);
        // Without a guid nothing starts and appGuid stays null, which also makes scheduleRetrieve
        // do nothing.
        if (TextUtils.isEmpty(guid)) {
            return;
        }
        this.appGuid = guid;
        this.attributionResult = InstallAttribution.buildFailure();
        this.attributeRequestTime = elapsedRealtime();
        this.attributeStarted = false;
        // register attribute listener
        int round = !isAttributionDecoded() ?
                Math.max(SafePreferences.get(ATTRIBUTE_ROUND_KEY, 0), 0) + 1 : 0;
        // The round counts initializations until an attribution is first decoded. A stored round
        // of 2 becomes 3 and is persisted, and a negative stored value counts as 0. Once decoded,
        // the round is 0 and nothing is written.
        if (round > 0) {
            SafePreferences.putInt(ATTRIBUTE_ROUND_KEY, round);
        }
        // The callback captures this launch's round for the attributing report.
        Tracker.getInstance().setConsentCallback(c -> this.onTrackerAttribution(application, round, c));

        logSessionStart();
        // Set before the timeout is posted, because checkTimeout gives up when its start time is 0
        // or less; getAttributionDelay also measures from it.
        sessionStartTime = elapsedRealtime();
        scheduleTimeout();
        Tracker.getInstance().startWithAppGuid(application, guid);
    }

    @Override
    public void start(@NonNull Context context) {
    }

    private void onTrackerAttribution(
            Application activity, int round, Consent consent) {
        // When the limiter refuses, the SDK is shut down once and the callback does nothing more.
        if (!retryLimiter.tryAcquire()) {
            if (trackerStarted.compareAndSet(false, true)) {
                Tracker.getInstance().shutdown(activity, false);
            }
            return;
        }
        // From here on, timeouts measure from attributingStartTime and use the 1-minute limit.
        attributeStarted = true;
        attributeRequestTime = elapsedRealtime();

        InstallAttributionApi result = Tracker.getInstance().getInstallAttribution();
        attributionResult = result;
        refreshIdentity();
        // An already retrieved result is applied at once; otherwise the attributing report, a new
        // timeout and a retrieval request follow.
        if (result.isRetrieved()) {
            applyAttribution(result);
        } else {
            attributingStartTime = elapsedRealtime();
            ReportManager.getInstance().getAttributionListener().onAttributing(round);
            attributingStartTime = elapsedRealtime();
            scheduleTimeout();
            retrieveAttribution();
        }
    }

    private void applyAttribution(InstallAttributionApi result) {
        attributionResult = result;
        // Cancelling first keeps the watchdog from reporting a timeout once a result arrives, even
        // when that result is not retrieved and the method returns early.
        cancelTimeout();
        long timeNow = elapsedRealtime();
        refreshIdentity();
        if (!result.isRetrieved()) {
            return;
        }
        JSONObject json = result.getRaw();
        if (json == null) {
            return;
        }
        // Read before DECODE_ONCE_KEY is written below, so onAttributed is reported only for the
        // first decoded attribution.
        boolean logged = isAttributionDecoded();
        attributed = true;
        if (attributedTime <= 0) {
            attributedTime = elapsedRealtime();
        }

        String countryCode = json.optString("country_code");
        AnalyticsLogger.getInstance().setTarget("attr", countryCode);
        String launchRoute = json.optString("launch_route");
        if (!TextUtils.isEmpty(launchRoute) && !isLaunchRouteLaunched()) {
            String code = json.optString("gift_code");
            if (TextUtils.isEmpty(SafePreferences.get(LAUNCH_ROUTE_KEY, ""))) {
                if (launchRoute.endsWith("redeem") && !TextUtils.isEmpty(code)) {
                    launchRoute = launchRoute + "?gift_code=" + code;
                }
                SafePreferences.putString(LAUNCH_ROUTE_KEY, launchRoute);
            }
        }
        SafePreferences.putBoolean(DECODE_ONCE_KEY, true);
        String network = json.optString("network");
        String networkId = json.optString("network_id");
        String identityKey = json.optString("original_kochava_device_id");
        JSONObject campaignJson;
        String campaignId, campaignName;
        // Campaign keys come from the first site-like field that parses to them, or else from the
        // raw JSON itself; see findCampaignObject.
        if ((campaignJson = findCampaignObject(json,
                "campaign_name",
                "campaign_id")) != null) {
            campaignId =
                    campaignJson.optString("campaign_id");
            campaignName =
                    campaignJson.optString("campaign_name");
        } else {
            campaignId = campaignName = "";
        }
        if (TextUtils.isEmpty(campaignName)) {
            campaignName = json.optString("campaign");
        }
        if (TextUtils.isEmpty(campaignId)) {
            campaignId = json.optString("campaign_id");
        }
        // An empty or default campaign name falls back to partner_campaign_name, then to
        // campaign_group_name. If both are empty, the name is kept.
        if (TextUtils.isEmpty(campaignName) ||
                "Default Campaign".equals(campaignName)) {
            String partnerCampaign = json.optString("partner_campaign_name");
            if (TextUtils.isEmpty(partnerCampaign)) {
                partnerCampaign = json.optString("campaign_group_name");
            }
            if (!TextUtils.isEmpty(partnerCampaign)) {
                campaignName = partnerCampaign;
            }
        }
        String url = json.optString("original_request");
        String source = "";
        Long timestamp = null;
        // optLong gives 0 for a missing timestamp, and a missing install object leaves null, which
        // is turned into 0 below.
        JSONObject install = json.optJSONObject("install");
        if (install != null) {
            JSONObject meta = install.optJSONObject("meta");
            if (meta != null) {
                source = meta.optString("utm_source");
            }
            timestamp = install.optLong("timestamp");
        }
        if (timestamp == null) {
            timestamp = 0L;
        }

        // Persisted so that the constructor restores the same values on the next launch.
        SafePreferences.putString(REFERRER_NETWORK_KEY, network);
        SafePreferences.putString(REFERRER_NETWORK_ID_KEY, networkId);
        SafePreferences.putString(REFERRER_URL_KEY, url);
        SafePreferences.putString(UTM_SOURCE_KEY, source);
        SafePreferences.putString(UTM_CAMPAIGN_KEY, campaignName);
        SafePreferences.putString(UTM_CAMPAIGN_ID_KEY, campaignId);
        SafePreferences.putLong(UTM_INSTALL_TIMESTAMP_KEY, timestamp);
        SafePreferences.putString(ORIGINAL_IDENTITY_ID_KEY, identityKey);

        storeAttribution(url, network, networkId, source, campaignName, campaignId, timestamp);

        AdController.getInstance().onAttributionUpdated();
        // attributingStartTime is positive only when onTrackerAttribution had to wait for
        // retrieval, and the reported time is measured from then. For example, waiting from 5000
        // ms to 12000 ms gives 7000.
        if (!logged && attributingStartTime > 0) {
            long time = timeNow - attributingStartTime;
            int round = Math.max(SafePreferences.get(ATTRIBUTE_ROUND_KEY, 0), 1);
            ReportManager.getInstance().getAttributionListener().onAttributed(round, time);
        }
    }

    @Override
    public void stop() {
        // After this, getDeviceId2 returns null and applyAttribution no longer stores a launch
        // route.
        SafePreferences.putBoolean(LAUNCHED_ROUTE_KEY, true);
    }

    @Override
    public boolean isEnabled() {
        return organic;
    }

    @Override
    public String getChannel() {
        return deviceId;
    }

    @Nullable
    public Long getAttributionDelay() {
        // Milliseconds from the session start in initialize to the first applied attribution, or
        // null before that.
        if (attributedTime <= 0) return null;
        return attributedTime - sessionStartTime;
    }

    @Override
    public String getDeviceId2() {
        // Returns the stored launch route, or empty when none is stored, until stop marks it
        // launched.
        if (isLaunchRouteLaunched()) return null;
        return SafePreferences.get(LAUNCH_ROUTE_KEY, "");
    }

    @Override
    public boolean isTracking() {
        return attributionValid;
    }

    @Override
    public void handleDeepLink(@Nullable Uri input) {
        if (input == null) {
            return;
        }
        try {
            Event.buildWithEventType(EventType.DEEPLINK)
                    .setUri(input.toString())
                    .send();
        } catch (Throwable t) {
            AnalyticsLogger.getInstance().recordException2(t);
        }
    }

    @Override
    public void resolveDeepLink(Uri uri, Consumer<Uri> callback) {
        // A null URI goes to the SDK as a null string; whatever the SDK hands back is routed
        // through dispatchDeeplink with the original URI.
        String str = uri == null ? null : uri.toString();
        Tracker.getInstance().processDeeplink(str,
                deeplink -> AttributionTracker.dispatchDeeplink(callback, uri, deeplink));
    }

    private void retryAttribution(Context context, boolean setup) {
        attributeRequestTime = elapsedRealtime();
        // If the consent callback never ran, the session is logged again and the SDK restarted.
        // Otherwise only setup calls refresh the identity and ask for attribution again.
        if (!attributeStarted) {
            logSessionStart();
            startTracker(context);
        } else if (setup) {
            refreshIdentity();
            throttledRetrieve();
        }
    }

    private void refreshIdentity() {
        try {
            // Errors from the SDK or the logger are swallowed so that retries keep going.
            saveIdentity(Tracker.getInstance().getDeviceId());
            AnalyticsLogger.getInstance().start();
        } catch (Throwable throwable) {
        }
    }

    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    private static boolean isAttributionDecoded() {
        return SafePreferences.get(DECODE_ONCE_KEY, Boolean.FALSE);
    }

    private boolean isLaunchRouteLaunched() {
        return SafePreferences.get(LAUNCHED_ROUTE_KEY, Boolean.FALSE);
    }

    private boolean isAttributed() {
        // shortcut: return attributed even if not locked
        if (attributed) return true;
        synchronized (this) {
            return attributed;
        }
    }

    private void throttledRetrieve() {
        if (isAttributed()) {
            return;
        }
        // Allows at most one request per 10 seconds and none once attributed. lastRetrieveTime
        // starts at 0, so the first call passes once the device has been up for 10 seconds.
        long now = elapsedRealtime();
        if (now - lastRetrieveTime >=
                TimeUnit.SECONDS.toMillis(10L)) {
            lastRetrieveTime = now;
            retrieveAttribution();
        }
    }

    private void retrieveAttribution() {
        try {
            Tracker.getInstance().retrieveInstallAttribution(this::applyAttribution);
        } catch (Throwable throwable) {
        }
    }

    private void scheduleTimeout() {
        cancelTimeout();
        // The token is the scheduling time, and the first check runs 15 seconds later.
        final long token = elapsedRealtime();
        Runnable task = timeoutTask = () -> onTimeout(token);
        timeoutToken = token;
        ThreadUtils.postDelayed2(task, TimeUnit.SECONDS.toMillis(15L));
    }

    private void onTimeout(long token) {
        checkTimeout(token);
    }

    private void startTracker(Context context) {
        try {
            Tracker.getInstance().startWithAppGuid(context.getApplicationContext(), appGuid);
        } catch (Throwable throwable) {
        }
    }

    private boolean updateDeviceIdIfChanged(String value) {
        // Empty values never replace the current id. Returns true only for a real change, which
        // saveIdentity uses to decide whether to persist.
        if (!TextUtils.isEmpty(value) &&
                !TextUtils.equals(deviceId, value)) {
            deviceId = value;
            return true;
        }
        return false;
    }

    private void checkTimeout(long token) {
        boolean attributing;
        long start;
        // Inside the lock, a cancelled task or one from an older schedule stops here. Elapsed time
        // is measured from the session start before the consent callback, and from
        // attributingStartTime after it.
        synchronized (this) {
            if (timeoutTask == null) {
                return;
            }
            if (timeoutToken != token) {
                return;
            }
            attributing = attributeStarted;
            start = !attributing ? sessionStartTime : attributingStartTime;
            if (start <= 0) {
                return;
            }
            start = elapsedRealtime() - start;
        }
        TimeUnit unit = TimeUnit.MINUTES;
        // The limit is 3 minutes before the consent callback and 1 minute after it. While more
        // than 3 seconds remain, the task reposts itself after at most 20 or 10 seconds and nudges
        // a retrieval. For example, after attributing for 45 s, 15 s remain and it reposts in
        // min(10, 15) = 10 s; at 55 s it reposts in 5 s; from 57 s on it falls through.
        long limit = unit.toMillis(!attributing ? 3L : 1L);
        if (start < limit) {
            if (limit - start > TimeUnit.SECONDS.toMillis(3L)) {
                Runnable task = timeoutTask;
                if (task != null) {
                    long newDelay = Math.min(
                            TimeUnit.SECONDS.toMillis(!attributing ? 20L : 10L), limit - start);
                    ThreadUtils.removeCallbacks2(task);
                    ThreadUtils.postDelayed2(task, newDelay);
                    // Before the callback, a retry goes through scheduleRetrieve as a non-setup
                    // call with a 1-minute frame; after it, retrieval is requested directly.
                    if (!attributing) {
                        scheduleRetrieve(FobApp.getAppContext(),
                                unit.toMillis(1L), false);
                    } else {
                        retrieveAttribution();
                    }
                    return;
                }
            }
        }
        InstallAttributionApi result = attributionResult;
        // A retrieved result means no timeout is reported.
        if (attributing && result != null && result.isRetrieved()) {
            // Attributed ok
            return;
        }
        // Checked again outside the lock, because applyAttribution may have cancelled the timeout
        // in the meantime.
        if (timeoutToken != token) {
            return;
        }
        // The reported round is at least 1, even when no round was ever stored.
        int round = Math.max(
                SafePreferences.get(ATTRIBUTE_ROUND_KEY, 0), 1);
        if (!attributing) {
            ReportManager.getInstance().getAttributionListener().onAttributeSetupButTimeout(round);
        } else {
            ReportManager.getInstance().getAttributionListener().onAttributeButTimeout(round);
        }
    }

    private void saveIdentity(String value) {
        if (updateDeviceIdIfChanged(value)) {
            SafePreferences.putString(IDENTITY_ID_KEY, value);
        }
    }

    @Override
    public String getUserId() {
        return network;
    }

    @Nullable
    private static JSONObject parseJsonOrQuery(
            String input, String... keys) {
        // Empty input gives null; otherwise the result may be an empty object when no listed key
        // has a non-empty value.
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        JSONObject output = new JSONObject();
        try {
            JSONObject json = new JSONObject(input);
            for (String key : keys) {
                String value = json.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    output.put(key, value);
                }
            }
        } catch (JSONException e) {
            // Input that is not JSON is read as a query string, so
            // campaign_id=7&campaign_name=spring yields both keys. A failure here keeps whatever
            // was already copied.
            try {
                Uri uri = Uri.parse("?" + input);
                for (String key : keys) {
                    String value = uri.getQueryParameter(key);
                    if (!TextUtils.isEmpty(value)) {
                        output.put(key, value);
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        return output;
    }

    private static JSONObject findCampaignObject(
            JSONObject json, String... keys) {
        // Fields are tried in this order, and the first one yielding at least one key wins. When
        // none does, the raw JSON is returned so the caller reads the keys from it directly.
        String[] fields = {"original_request", "site", "install_site", "site_id"};
        for (String field : fields) {
            JSONObject campaign = parseJsonOrQuery(
                    json.optString(field), keys);
            if (campaign != null && campaign.length() > 0) {
                return campaign;
            }
        }
        return json;
    }

    @Override
    public String getReferrer() {
        return referrerUrl;
    }

    @Override
    public String getMediaSource() {
        return attributedNetwork;
    }

    @Override
    public String getCampaign() {
        return campaignId;
    }

    @Override
    public String getAppVersion() {
        return campaignName;
    }

    @Override
    @Nullable
    public Boolean getLimitAdTracking() {
        Integer value = attributionStatusCode;
        // True for status 10001, false for 10002, and null while no status is set, which
        // storeAttribution leaves for the unidentified case.
        return value == null ? null : value == 10001;
    }

    @Override
    public void setCustomParams(Map<String, String> params) {
        // Null values are skipped, and each remaining pair goes through putAttribute.
        if (!params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                final String value = entry.getValue();
                if (value == null) {
                    continue;
                }
                putAttribute(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public Long getSessionTime() {
        return installTimestamp;
    }

    private void storeAttribution(
            String url, String network, String networkId, String source,
                    String campaignName, String campaignId, Long timestamp) {
        boolean missing;
        synchronized (this) {
            missing = TextUtils.isEmpty(network);
            // organic is true when any of url, source or campaign name is present, or when an
            // attribution was ever decoded.
            boolean organic = !TextUtils.isEmpty(url) ||
                    !TextUtils.isEmpty(source) ||
                    !TextUtils.isEmpty(campaignName) ||
                    isAttributionDecoded();
            String key = AppUtils.getBaseSource();
            this.installTimestamp = timestamp;
            this.network = network;
            this.referrerUrl = url;
            this.campaignId = campaignId;

            // When organic and the network is empty, the network and campaign name both become the
            // base source plus _organic, so a base source of store gives store_organic; otherwise
            // the given values are kept. Without any of these signals, both read unidentified.
            if (organic) {
                this.organic = true;
                this.attributedNetwork = missing ? key + "_organic" : network;
                this.campaignName = missing ? key + "_organic" : campaignName;
            } else {
                this.organic = false;
                this.attributedNetwork = "unidentified";
                this.campaignName = "unidentified";
            }
        }
        // 10001: no attributed network, 10002: attributed network
        int statusCode = missing ? 10001 : 10002;
        // The status code is kept only in the organic case. attributionValid, which isTracking
        // returns, is true exactly when the network is empty.
        this.attributionStatusCode = this.organic ? statusCode : null;
        this.attributionValid = statusCode == 10001;
        AdController.getInstance().setOrientation(statusCode);
        if (!TextUtils.isEmpty(url)) {
            AnalyticsLogger.getInstance().setReferrer(url);
        }
    }

    private void logSessionStart() {
        AnalyticsLogger.getInstance().reportAndSync();
    }

    @Override
    public void trackEvent(String id, String type, String placement) {
        // The in-memory flag limits this to one attempt per instance, and the persisted flag
        // limits it to one AD_VIEW event per install.
        if (adReported.compareAndSet(false, true)) {
            Boolean reported = SafePreferences.get(HAS_REPORTED_AD_KEY, Boolean.FALSE);
            if (!Boolean.TRUE.equals(reported)) {
                SafePreferences.putBoolean(HAS_REPORTED_AD_KEY, true);
                Event.buildWithEventType(EventType.AD_VIEW)
                        .setAdNetworkName(id)
                        .setAdType(type)
                        .setAdPlacement(placement)
                        .send();
            }
        }
    }

    @Override
    public void trackScreen(String name) {
        // Each call sends one event, with no de-duplication.
        Event.buildWithEventName("connect_start")
                .setName(name)
                .send();
    }

    @Override
    public void trackTiming(String id, long timing) {
        Event.buildWithEventName("connect_success")
                .setName(id)
                .setDuration(timing)
                .send();
    }

    @Override
    public void attachContext(@NonNull Context context) {
        AnalyticsLogger.getInstance().startBinding();
        // Asks for a retry when 10 minutes have passed since the last attribution request;
        // otherwise falls back to a throttled retrieval through pause.
        scheduleRetrieve(context, TimeUnit.MINUTES.toMillis(10L), true);
    }

    private void scheduleRetrieve(
            Context context, long timeFrame, boolean setup) {
        if (TextUtils.isEmpty(appGuid)) {
            return;
        }
        final InstallAttributionApi result = attributionResult;
        // Acts only while a result exists and is not retrieved; non-setup calls stop once the
        // consent callback has started attributing.
        if (result != null && !result.isRetrieved()) {
            if (!setup && attributeStarted) {
                return;
            }
            final long now = elapsedRealtime();
            // A due retry resets the request time before posting retryAttribution to TaskPoster,
            // so a second call within the same frame posts nothing. For example, attachContext 4
            // minutes after initialize is not due and goes to pause instead.
            if (now - attributeRequestTime >= timeFrame) {
                attributeRequestTime = now;
                TaskPoster.postRunnable(() -> retryAttribution(
                        context, setup));
            } else {
                if (setup) {
                    pause();
                }
            }
        }
    }

    @Override
    public void pause() {
        // Only requests retrieval, subject to the 10-second and already-attributed checks in
        // throttledRetrieve.
        throttledRetrieve();
    }

    @NonNull
    @Override
    public EventTracker getEventTracker() {
        // The tracker serves as its own EventTracker.
        return this;
    }
}
