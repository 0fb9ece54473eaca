package com.kochava.tracker.profile.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.tracker.attribution.internal.AttributionResult;
import com.kochava.tracker.deeplinks.internal.Deeplink;
import com.kochava.tracker.install.internal.InstallResult;
import com.kochava.tracker.payload.internal.Payload;
import com.kochava.tracker.store.google.referrer.internal.GoogleReferrer;
import com.kochava.tracker.store.huawei.referrer.internal.HuaweiReferrer;
import com.kochava.tracker.store.meta.referrer.internal.MetaReferrer;
import com.kochava.tracker.store.samsung.referrer.internal.SamsungReferrer;

import json.JsonMap;

/**
 * Encapsulates the profile data required by the install.
 */
@androidx.annotation.AnyThread
public interface InstallProfile extends BaseProfile
{
    /**
     * Returns if the install is complete or not.
     *
     * @return True if the install is complete.
     */
    boolean isInstallComplete();

    /**
     * Updates if the install is complete.
     *
     * @param value True if the install is complete.
     */
    void setInstallComplete(boolean value);

    /**
     * Returns the install time.
     *
     * @return The install time.
     */
    long getInstallTime();

    /**
     * Updates the install time.
     *
     * @param value The new install time.
     */
    void setInstallTime(long value);

    /**
     * Returns the payload waiting to be sent.
     *
     * @return The payload waiting to be sent.
     */
    @Nullable
    Payload getPayload();

    /**
     * Stores the payload waiting to be sent.
     *
     * @param value The payload waiting to be sent.
     */
    void setPayloadResult(@Nullable final Payload value);

    /**
     * Returns if the payload is ready to be sent upstream.
     *
     * @return True when ready to send upstream.
     */
    boolean isPayloadReady();

    /**
     * Returns the install result details.
     *
     * @return The install result details.
     */
    @NonNull
    InstallResult getInstallResult();

    /**
     * Updates the install result details.
     *
     * @param value The install result details.
     */
    void setInstallResult(@NonNull final InstallResult value);

    /**
     * Returns the attribution result details.
     *
     * @return The attribution result details.
     */
    @NonNull
    AttributionResult getAttributionResult();

    /**
     * Updates the attribution result details.
     *
     * @param value The attribution result details.
     */
    void setAttributionResult(@NonNull final AttributionResult value);

    /**
     * Returns if the attribution has been sent or not.
     *
     * @return True if the attribution has been sent.
     */
    boolean isAttributionSent();

    /**
     * Returns the attribution time.
     *
     * @return The attribution time.
     */
    long getAttributionTime();

    /**
     * Updates the attribution time.
     *
     * @param value The new attribution time.
     */
    void setAttributionTime(long value);

    /**
     * Returns if the attribution is ready or not.
     *
     * @return True if the attribution is ready.
     */
    boolean isAttributionReady();

    /**
     * Updates if the attribution is ready or not.
     *
     * @param value True if the attribution is ready.
     */
    void setAttributionReady(boolean value);

    /**
     * Returns the deeplink.
     *
     * @return The deeplink, if available.
     */
    @Nullable
    Deeplink getDeeplinkResult();

    /**
     * Stores a new deeplink.
     *
     * @param value The new deeplink.
     */
    void setDeeplinkResult(@Nullable final Deeplink value);

    /**
     * Returns true if the referrer has been marked as ready.
     *
     * @return True if the referrer has been marked as ready.
     */
    boolean isReferrerReady();

    /**
     * Updates the referrer ready.
     *
     * @param value True if the referrer is ready.
     */
    void setReferrerReady(boolean value);

    /**
     * Returns the referrer time.
     *
     * @return The referrer time.
     */
    long getReferrerTime();

    /**
     * Updates the referrer time.
     *
     * @param value The new referrer time.
     */
    void setReferrerTime(long value);

    /**
     * Returns the install referrer result details.
     *
     * @return The install referrer result details.
     */
    @NonNull
    JsonMap getReferrerParameters();

    /**
     * Updates the install referrer result details.
     *
     * @param value The install referrer result details.
     */
    void setReferrerParameters(@NonNull final JsonMap value);

    /**
     * Returns the SDK parameters.
     *
     * @return The SDK parameters.
     */
    @NonNull
    JsonMap getSdkParameters();

    /**
     * Updates the SDK parameters.
     *
     * @param value The new SDK parameters.
     */
    void setSdkParameters(@NonNull final JsonMap value);

    /**
     * Returns the attribution parameters.
     *
     * @return The attribution parameters.
     */
    @NonNull
    JsonMap getAttributionParameters();

    /**
     * Updates the attribution parameters.
     *
     * @param value The new attribution parameters.
     */
    void setAttributionParameters(@NonNull final JsonMap value);

    /**
     * Returns the install parameters.
     *
     * @return The install parameters.
     */
    @NonNull
    JsonMap getInstallParameters();

    /**
     * Updates the install parameters.
     *
     * @param value The install parameters.
     */
    void setInstallParameters(@NonNull final JsonMap value);

    /**
     * @param value The new huawei store referrer result, or null.
     */
    void setHuaweiReferrer(@Nullable final HuaweiReferrer value);

    /**
     * @return The stored huawei store referrer result, or null.
     */
    @Nullable
    HuaweiReferrer getHuaweiReferrer();

    /**
     * @param value The new samsung referrer result, or null.
     */
    void setSamsungReferrer(@Nullable final SamsungReferrer value);

    /**
     * @return The stored samsung referrer result, or null.
     */
    @Nullable
    SamsungReferrer getSamsungReferrer();

    /**
     * @param value The new google referrer result, or null.
     */
    void setGoogleReferrer(@Nullable final GoogleReferrer value);

    /**
     * @return The stored google referrer result, or null.
     */
    @Nullable
    GoogleReferrer getGoogleReferrer();

    /**
     * @param value The new meta referrer result, or null.
     */
    void setMetaReferrer(@Nullable final MetaReferrer value);

    /**
     * @return The stored meta referrer result, or null.
     */
    @Nullable
    MetaReferrer getMetaReferrer();
}
