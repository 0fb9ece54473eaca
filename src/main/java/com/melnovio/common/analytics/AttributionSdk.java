/*
 * Declares the contract for an attribution SDK. It covers context attachment and initialization
 * with extras, the start, pause and stop calls, deep-link handling, an EventTracker accessor, and
 * getters for attribution and device fields.
 */
package com.melnovio.common.analytics;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface AttributionSdk {

    void attachContext(@NonNull Context context);

    void setCustomParams(Map<String, String> params);

    void initialize(@NonNull Application application, @NonNull Bundle extras);

    void handleDeepLink(@Nullable Uri deepLink);

    /**
     * This deprecated form returns void, so any resolved Uri reaches the caller only through the
     * Consumer.
     */
    @Deprecated
    void resolveDeepLink(Uri intent, androidx.core.util.Consumer<Uri> callback);

    void start(@NonNull Context context);

    void pause();

    void stop();

    Long getSessionTime();

    @NonNull
    EventTracker getEventTracker();

    /**
     * The boxed Boolean allows null alongside true and false.
     */
    @Nullable
    Boolean getLimitAdTracking();

    boolean isEnabled();

    boolean isTracking();

    String getMediaSource();

    String getCampaign();

    String getChannel();

    String getReferrer();

    String getUserId();

    String getDeviceId2();

    String getAppVersion();
}
