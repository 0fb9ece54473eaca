/*
 * Base attribution SDK that keeps install-referrer data in preferences and exposes it through the
 * AttributionSdk getters, leaving most tracking calls empty for subclasses. getInstance lazily
 * creates the single shared AttributionTracker, and the static initialize passes it the Kochava
 * app guid in a Bundle. Subclasses record each referrer attempt through storeReferrer or
 * recordEmptyReferrer and the UTM values through storeUtm, then call loadStoredValues to refresh
 * the in-memory fields.
 */
package com.melnovio.common.analytics;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.utils.SafePreferences;

import java.util.Map;

/**
 * 程序安装来源跟踪
 */
public abstract class InstallAttribution implements AttributionSdk, EventTracker {
    private static final String REFERRER_EXTRACT_KEY = "key_referrer_extract";
    private static final String REFERRER_EXTRACT_COUNT_KEY = "key_referrer_extract_count";
    private static final String REFERRER_EXTRACT_LAST_KEY = "key_referrer_extract_last";
    private static final String REFERRER_URL_KEY = "key_referrer_url";
    private static final String REFERRER_CLICK_TIME_KEY = "key_referrer_click_time";
    private static final String REFERRER_INSTALL_TIME_KEY = "key_referrer_install_time";
    private static final String UTM_SOURCE_KEY = "key_utm_source";
    private static final String UTM_CAMPAIGN_KEY = "key_utm_campaign";
    private static final String GCLID_KEY = "key_gclid";

    /**
     * Single shared SDK; volatile so the double-checked creation in getInstance publishes a fully
     * built object.
     */
    private static volatile AttributionSdk instance = null;
    private volatile String referrerUrl;
    private volatile String utmSource;
    private volatile String utmCampaign;
    private volatile String referrerDetails;
    private volatile Long installTime;

    protected InstallAttribution() {
        loadStoredValues();
    }

    /**
     * True once a non-empty referrer has been stored, or after more than five recorded attempts: a
     * count of 5 still allows one more attempt, while 6 stops extraction.
     */
    public static boolean isReferrerExtracted() {
        if (SafePreferences.get(REFERRER_EXTRACT_KEY, false)) {
            return true;
        }
        int count = SafePreferences.get(REFERRER_EXTRACT_COUNT_KEY, 0);
        return count > 5;
    }

    /**
     * Counts an attempt and stamps the first-attempt time only once. A non-empty URL also marks
     * extraction done and is handed to AnalyticsLogger. Each step has its own try, so a failing
     * counter does not stop the rest.
     */
    private void recordExtraction(String referrerUrl) {
        try {
            Integer count = PrefsUtils.get(REFERRER_EXTRACT_COUNT_KEY, 0);
            // Wraps before incrementing, so the stored count restarts at 1 instead of overflowing.
            if (count == Integer.MAX_VALUE) {
                count = 0;
            }
            PrefsUtils.put(REFERRER_EXTRACT_COUNT_KEY, ++count);
        } catch (final Throwable ignored) {
            ignored.printStackTrace();
        }
        try {
            long val = PrefsUtils.get(REFERRER_EXTRACT_LAST_KEY, 0L);
            if (val <= 0L) {
                PrefsUtils.put(REFERRER_EXTRACT_LAST_KEY, System.currentTimeMillis());
            }
        } catch (final Throwable ignored) {
            ignored.printStackTrace();
        }
        if (!TextUtils.isEmpty(referrerUrl)) {
            PrefsUtils.put(REFERRER_EXTRACT_KEY, true);
            AnalyticsLogger.getInstance().setReferrer(referrerUrl);
        }
    }

    /**
     * Wraps the guid in a Bundle under kva-app-guid and initializes the shared instance with it.
     */
    public static void initialize(Application application, String kochavaAppGuid) {
        Bundle bundle = new Bundle();
        bundle.putString("kva-app-guid", kochavaAppGuid);
        getInstance().initialize(application, bundle);
    }

    /**
     * Double-checked locking: the synchronized block runs only until the instance exists.
     */
    public static AttributionSdk getInstance() {
        if (instance == null) {
            synchronized (InstallAttribution.class) {
                if (instance == null) {
                    instance = new AttributionTracker();
                }
            }
        }
        return instance;
    }

    public static String getCampaign2() {
        return getInstance().getAppVersion();
    }

    /**
     * 安装来源属性
     * @return 来源标识
     */
    public static String getSource() {
        return getInstance().getMediaSource();
    }

    /**
     * Reads the stored UTM source, campaign, referrer URL and install time into fields, defaulting
     * to empty or 0; it runs from the constructor and again after new values are stored. Values
     * are written through PrefsUtils and read here through SafePreferences under the same keys.
     */
    protected void loadStoredValues() {
        utmCampaign = SafePreferences.get(UTM_CAMPAIGN_KEY, "");
        utmSource = SafePreferences.get(UTM_SOURCE_KEY, "");
        referrerUrl = SafePreferences.get(REFERRER_URL_KEY, "");
        installTime = SafePreferences.get(REFERRER_INSTALL_TIME_KEY, 0L);
        referrerDetails = "";
    }

    /**
     * Persists the referrer with its click and install-begin times exactly as given, then counts
     * the attempt.
     */
    protected void storeReferrer(String referrerUrl, long clickTime, long installTime) {
        PrefsUtils.put(REFERRER_URL_KEY, referrerUrl);
        PrefsUtils.put(REFERRER_CLICK_TIME_KEY, clickTime);
        PrefsUtils.put(REFERRER_INSTALL_TIME_KEY, installTime);
        recordExtraction(referrerUrl);
    }

    /**
     * Counts an attempt without marking extraction done, so it uses up one of the tries allowed by
     * isReferrerExtracted.
     */
    protected void recordEmptyReferrer() {
        recordExtraction("");
    }

    protected void storeUtm(String source, String campaign, String gclid) {
        PrefsUtils.put(UTM_SOURCE_KEY, source);
        PrefsUtils.put(UTM_CAMPAIGN_KEY, campaign);
        PrefsUtils.put(GCLID_KEY, gclid);

    }

    @Override
    public void trackEvent(String category, String event, String label) {

    }

    @Override
    public void trackScreen(String screen) {

    }

    @Override
    public void start(@NonNull Context context) {

    }

    @Override
    public String getChannel() {
        return null;
    }

    @Override
    public boolean isTracking() {
        return true;
    }

    @Override
    public void handleDeepLink(@Nullable Uri deepLink) {

    }

    @Override
    public String getReferrer() {
        return referrerUrl;
    }

    @Override
    public void resolveDeepLink(Uri deepLinkUri, Consumer<Uri> consumer) {
        // Passes the link through unchanged; with a null consumer it is dropped.
        if (consumer != null) {
            consumer.accept(deepLinkUri);
        }
    }

    @Override
    public String getCampaign() {
        return null;
    }

    @Nullable
    @Override
    public Boolean getLimitAdTracking() {
        // Fixed answer: ad tracking is always reported as limited.
        return true;
    }

    /**
     * 安装来源属性
     * @return 来源标识
     */
    @Override
    public String getMediaSource() {
        return utmSource;
    }

    @Override
    public void stop() {

    }

    @Override
    public void setCustomParams(Map<String, String> params) {

    }

    @Override
    public void attachContext(@NonNull Context context) {

    }

    @Override
    public void pause() {

    }

    @NonNull
    @Override
    public EventTracker getEventTracker() {
        return this;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns the stored install time, not a session length.
     */
    @Override
    public Long getSessionTime() {
        return installTime;
    }

    @Override
    public void trackTiming(String category, long timing) {

    }

    /**
     * Returns the UTM campaign, which getCampaign2 also exposes.
     */
    @Override
    public String getAppVersion() {
        return utmCampaign;
    }

    @Override
    public String getDeviceId2() {
        return null;
    }

    /**
     * Returns referrerDetails, which loadStoredValues sets to an empty string.
     */
    @Override
    public String getUserId() {
        return referrerDetails;
    }

}
