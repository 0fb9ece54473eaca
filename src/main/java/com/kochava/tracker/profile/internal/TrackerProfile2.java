package com.kochava.tracker.profile.internal;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.throttle.Throttle;

import com.kochava.core.profile.internal.Profile;
import com.kochava.core.profile.internal.ProfileLoadException;
import com.kochava.tracker.datapoint.internal.DatapointBridge;
import com.kochava.tracker.internal.InstanceContext;
import com.kochava.tracker.payload.internal.PayloadStore;
import com.kochava.tracker.privacy.profile.internal.PrivacyProfileBridge;

/**
 * Used to store various states of the tracker instance.
 */
@androidx.annotation.AnyThread
public interface TrackerProfile2 extends Profile
{
    /**
     * Returns the event profile.
     *
     * @return The event profile.
     */
    @NonNull
    EventProfile event() throws ProfileLoadException;

    /**
     * Returns the init profile.
     *
     * @return The init profile.
     */
    @NonNull
    InitProfile init() throws ProfileLoadException;

    /**
     * Returns the session profile.
     *
     * @return The session profile.
     */
    @NonNull
    SessionProfile getSessionProfile() throws ProfileLoadException;

    /**
     * Returns the install profile.
     *
     * @return The install profile.
     */
    @NonNull
    InstallProfile getInstallProfile() throws ProfileLoadException;

    /**
     * Returns stored attribution profile.
     *
     * @return The attribution profile.
     */
    @NonNull
    AttributionProfile getAttributionProfile() throws ProfileLoadException;

    /**
     * Returns stored device profile.
     *
     * @return The device profile.
     */
    @NonNull
    DeviceProfile getDeviceProfile() throws ProfileLoadException;

    /**
     * Returns stored privacy profile.
     *
     * @return The privacy profile.
     */
    @NonNull
    PrivacyProfile getPrivacyProfile() throws ProfileLoadException;

    /**
     * Returns identity link stored payload.
     *
     * @return The payload.
     */
    @NonNull
    PayloadStore getIdentityPayload() throws ProfileLoadException;

    /**
     * Returns install stored payload.
     *
     * @return The payload.
     */
    @NonNull
    PayloadStore getInitPayload() throws ProfileLoadException;

    /**
     * Returns attribution stored payload.
     *
     * @return The payload.
     */
    @NonNull
    PayloadStore getAttributionPayload() throws ProfileLoadException;

    /**
     * Returns user privacy stored payload.
     *
     * @return The stored payload.
     */
    @NonNull
    PayloadStore getPrivacyPayload() throws ProfileLoadException;

    /**
     * Returns link stored payload.
     *
     * @return The payload.
     */
    @NonNull
    PayloadStore getLinkPayload() throws ProfileLoadException;

    /**
     * Returns a retry stored payload.
     *
     * @return The payload.
     */
    @NonNull
    PayloadStore getRetryPayload() throws ProfileLoadException;

    /**
     * Returns if the profile is enabled or not.
     *
     * @return True if enabled.
     */
    boolean isEnabled2();

    /**
     * Returns if the profile has been loaded or not.
     *
     * @return True if loaded.
     */
    boolean isLoaded();

    /**
     * Syncs the profile.
     *
     * @param context         The context.
     * @param datapointBridge Datapoint bridge for passing data to profiles.
     * @param privacyBridge   Privacy profile bridge for passing data to profiles.
     * @param throttle        Throttle service.
     */
    void syncProfile(
            @NonNull final InstanceContext context,
            @NonNull final DatapointBridge datapointBridge,
            @NonNull final PrivacyProfileBridge privacyBridge,
            @NonNull final Throttle throttle);

    /**
     * Updates the profile.
     *
     * @param context         The context.
     * @param datapointBridge Datapoint bridge for passing data to profiles.
     * @param privacyBridge   Privacy profile bridge for passing data to profiles.
     * @param throttle        Throttle service.
     */
    @WorkerThread
    void updateProfile(
            @NonNull final InstanceContext context,
            @NonNull final DatapointBridge datapointBridge,
            @NonNull final PrivacyProfileBridge privacyBridge,
            @NonNull final Throttle throttle);

    /**
     * Resets the profile state.
     */
    @WorkerThread
    void reset();
}
