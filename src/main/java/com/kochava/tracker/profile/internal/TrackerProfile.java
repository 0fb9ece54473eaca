/*
 * Holds the tracker's persisted state: seven profile objects over one named key-value store, plus
 * six payload queues that are each built under their own name. initialize creates and loads all of
 * them; the public methods then hand them out or change them while holding the static LOCK.
 * syncProfile copies the loaded state and the cached init response into DataPointManager, a
 * Throttle and PrivacyProfileManager. reset clears install state, and updateProfile clears the
 * device id, install, session and every queue before ending with syncProfile, so the data points
 * match the cleared profile. Nested calls take LOCK again, which Java's reentrant monitors allow.
 */
package com.kochava.tracker.profile.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;
import androidx.annotation.WorkerThread;

import com.kochava.core.log.internal.DiagnosticLogger;
import com.kochava.core.profile.internal.Profile;
import com.kochava.core.profile.internal.ProfileLoadException;
import com.kochava.core.task.manager.internal.TaskManager;
import com.kochava.tracker.attribution.internal.InstallAttributionResponse;
import com.kochava.tracker.datapoint.internal.DataPointManager;
import com.kochava.tracker.init.internal.InitResponse;
import com.kochava.tracker.install.internal.InstallResult;
import com.kochava.tracker.internal.InstanceState;
import com.kochava.tracker.payload.internal.ConsentPayload;
import com.kochava.tracker.payload.internal.DefaultPayloadQueue;
import com.kochava.tracker.payload.internal.PayloadQueue;
import com.kochava.tracker.payload.internal.PayloadType;
import com.kochava.tracker.privacy.consent.internal.ConsentState;
import com.kochava.tracker.privacy.profile.internal.PrivacyProfileManager;

import org.jetbrains.annotations.Contract;

import java.util.ArrayList;
import java.util.List;

import json.JsonObjectWrapper;
import logging.Logger;
import app.storage.KeyValueStore;
import app.storage.SharedPrefsStore;
import app.throttle.Throttle;
import util.AppUtil;
import util.JsonConverter;

@AnyThread
public final class TrackerProfile extends Profile implements TrackerProfile2
{
	private static final DiagnosticLogger LOG = Logger.getInstance().buildClassLogger("Tracker", "Profile");

	/**
	 * Static, so one monitor guards the fields of every TrackerProfile instance, not only this
	 * one.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Passed to the identity, init and consent profiles when initialize builds them.
	 */
	private final long startTime;

	/**
	 * This field and every field below it are null until initialize runs; they are assigned only
	 * there, under LOCK.
	 */
	private KeyValueStore storage;
	private ClashBridge identity;
	private InitProfile init;
	private InstallProfile install;
	private PrivacyProfile privacyProfile;
	private SessionProfile device;
	private ConsentProfile consent;
	private EventProfile event;
	private PayloadQueue eventQueue;
	private PayloadQueue updateQueue;
	private PayloadQueue identityLinkQueue;
	private PayloadQueue tokenQueue;
	private PayloadQueue sessionQueue;
	private PayloadQueue clickQueue;

	/**
	 * Private; instances come only from create.
	 */
	private TrackerProfile(@NonNull final Context context,
			@NonNull final TaskManager taskManager,
			final long startTime) {
		super(context, taskManager);
		this.startTime = startTime;
	}

	@NonNull
	@Contract(pure = true, value = "_, _, _ -> new")
	public static TrackerProfile2 create(@NonNull final Context context,
			@NonNull final TaskManager taskManager,
			final long startTime) {
		return new TrackerProfile(context, taskManager, startTime);
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public SessionProfile getSessionProfile() throws ProfileLoadException {
		// Every public instance method first runs this base class check with 5000, then reads or
		// writes under LOCK.
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			// Returns device, the SessionProfile built over the shared store.
			return device;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public PayloadQueue getInitPayload() throws ProfileLoadException {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			// Returns clickQueue, the queue stored under the clicks_queue name.
			return clickQueue;
		}
	}

	/**
	 * Returns true if consent applies and is required by the remote config and has been declined.
	 */
	@Override
	public boolean isEnabled2() {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			final boolean isEnabledByRemote =
					init.getResponse().getPrivacy().getConsent().isApplied() &&
							init.getResponse().getPrivacy().getConsent().isRequired();
			final boolean isConsentDeclined =
					consent.getConsentState() == ConsentState.DECLINED;
			// Unlike isLoaded, NOT_ANSWERED gives false here. When consent is applied and
			// required, DECLINED gives true and NOT_ANSWERED gives false; when consent is not
			// applied, any state gives false.
			return isEnabledByRemote && isConsentDeclined;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public EventProfile event() throws ProfileLoadException {
		tryThrowIsDisabled(5000);

		synchronized (LOCK) {
			return event;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public PayloadQueue getIdentityPayload() throws ProfileLoadException {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			// Returns identityLinkQueue (identitylink_queue), which reset empties.
			return identityLinkQueue;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public PayloadQueue getRetryPayload() throws ProfileLoadException {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			// Returns updateQueue (updates_queue), which reset also empties.
			return updateQueue;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public PrivacyProfile getPrivacyProfile() throws ProfileLoadException {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			return privacyProfile;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public InitProfile init() throws ProfileLoadException {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			return init;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public PayloadQueue getAttributionPayload() throws ProfileLoadException {
		tryThrowIsDisabled(5000);

		synchronized (LOCK) {
			// Returns eventQueue (events_queue), which updateProfile empties.
			return eventQueue;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public PayloadQueue getPrivacyPayload() throws ProfileLoadException {
		tryThrowIsDisabled(5000);

		synchronized (LOCK) {
			// Returns sessionQueue (session_queue), which updateProfile empties.
			return sessionQueue;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public PayloadQueue getLinkPayload() throws ProfileLoadException {
		tryThrowIsDisabled(5000);

		synchronized (LOCK) {
			// Returns tokenQueue (token_queue), which updateProfile empties.
			return tokenQueue;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public ConsentProfile getDeviceProfile() throws ProfileLoadException {
		tryThrowIsDisabled(5000);

		synchronized (LOCK) {
			// Returns consent, the ConsentProfile whose state isLoaded and isEnabled2 read.
			return consent;
		}
	}

	@NonNull
	@Override
	@Contract(pure = true)
	public ClashBridge getAttributionProfile() throws ProfileLoadException {
		tryThrowIsDisabled(5000);

		synchronized (LOCK) {
			// Returns identity, the ClashBridge holding the device id that syncProfile reads.
			return identity;
		}
	}

	@WorkerThread
	@Override
	public void reset() {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			LOG.debug("Resetting the install such that it will be sent again");

			// Cut-off time from AppUtil; referrers gathered before it are dropped below.
			final long expirationTime = AppUtil.getExpirationTimeMillis(context);

			// Clears the install timing, result, attribution and parameters so the install is no
			// longer marked complete; pending update payloads are discarded along with it.
			install.setReferrerTime(0);
			install.setPayloadResult(null);

			// Set install to be resent.
			install.setAttributionReady(false);
			install.setAttributionResult(InstallAttributionResponse.buildEmpty());
			updateQueue.removeAll();
			install.setInstallParameters(JsonObjectWrapper.create());
			install.setInstallComplete(false);
			// Clear Identity Link State.
			identityLinkQueue.removeAll();

			// Clear any expired referrers.
			final com.kochava.tracker.store.google.referrer.internal.GoogleReferrer googleReferrer =
					install.getGoogleReferrer();
			// A referrer is dropped when it is not valid, or when its gather time is above 0 and
			// before expirationTime. With expirationTime 1000, a valid referrer gathered at 500 is
			// dropped, one gathered at 1500 is kept, and one with gather time 0 is kept because
			// the above-0 test fails. The Huawei, Samsung and Meta checks below use the same rule.
			if (googleReferrer != null &&
					(!googleReferrer.isValid() ||
							(googleReferrer.getGatherTimeMillis() > 0 &&
									googleReferrer.getGatherTimeMillis() < expirationTime))) {
				install.setGoogleReferrer(null);
			}

			final com.kochava.tracker.store.huawei.referrer.internal.HuaweiReferrer huaweiReferrer =
					install.getHuaweiReferrer();
			if (huaweiReferrer != null &&
					(!huaweiReferrer.isValid() ||
							(huaweiReferrer.getGatherTimeMillis() > 0 &&
									huaweiReferrer.getGatherTimeMillis() < expirationTime))) {
				install.setHuaweiReferrer(null);
			}

			final com.kochava.tracker.store.samsung.referrer.internal.SamsungReferrer samsungReferrer =
					install.getSamsungReferrer();
			if (samsungReferrer != null &&
					(!samsungReferrer.isValid() ||
							(samsungReferrer.getGatherTimeMillis() > 0 &&
									samsungReferrer.getGatherTimeMillis() < expirationTime))) {
				install.setSamsungReferrer(null);
			}

			final com.kochava.tracker.store.meta.referrer.internal.MetaReferrer metaReferrer =
					install.getMetaReferrer();
			if (metaReferrer != null &&
					(!metaReferrer.isValid() ||
							(metaReferrer.getGatherTimeMillis() > 0 &&
									metaReferrer.getGatherTimeMillis() < expirationTime))) {
				install.setMetaReferrer(null);
			}
		}
	}

	@Override
	public boolean isLoaded() {
		tryThrowIsDisabled(5000);
        synchronized (LOCK) {
            // True only when consent is applied and required and the state is DECLINED or
            // NOT_ANSWERED; when consent is not applied, the result is false for any state.
            // syncProfile uses this result to toggle the _gdpr privacy profile.
            final boolean isEnabledByRemote =
                init.getResponse().getPrivacy().getConsent().isApplied() &&
					init.getResponse().getPrivacy().getConsent().isRequired();
            final boolean gdprResponded =
                consent.getConsentState() == ConsentState.DECLINED ||
                	consent.getConsentState() == ConsentState.NOT_ANSWERED;
            return isEnabledByRemote && gdprResponded;
        }
	}

	@Override
	@NonNull
	@Contract(pure = true)
	public InstallProfile getInstallProfile() throws ProfileLoadException {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			return install;
		}
	}

	/**
	 * Resets the Kochava Device ID along with the install, session and queued payloads, then syncs the profile.
	 */
	@Override
	@WorkerThread
	public void updateProfile(@NonNull final InstanceState tracker,
			@NonNull final DataPointManager datapoints,
			@NonNull final PrivacyProfileManager privacy,
			@NonNull final Throttle environment) {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			LOG.debug("Resetting the Kochava Device ID such that this will look like a new device");
			// setDeviceId(null) clears the id that syncProfile reads at the end of this method.
			identity.setDeviceIdGenerated(false);
			identity.setDeviceId(null);

			init.setResponseTime(0);
			init.setStartTime(0);
			init.setDisabled(false);

			// The syncProfile call at the end fills these data points again from the cleared
			// profile. The reset() call below takes LOCK again and empties the update and
			// identity-link queues; the steps after it empty the other four, so all six queues end
			// up empty.
			datapoints.getInstanceDataPoints().reset();
			// Reset the install.
			reset();

			// These install fields are the ones reset() leaves untouched: attribution time,
			// install result, and the SDK and attribution parameters.
			install.setAttributionTime(0);
			install.setInstallResult(InstallResult.buildEmpty());
			install.setSdkParameters(JsonObjectWrapper.create());
			install.setAttributionParameters(JsonObjectWrapper.create());
			tokenQueue.removeAll();
			// Session state returns to inactive, with start time 0 and empty parameters.
			device.setSessionParameters(JsonObjectWrapper.create());
			device.setActive(false);
			device.setStartTimeMillis(0);
			eventQueue.removeAll();
			sessionQueue.removeAll();
			clickQueue.removeAll();

			// Update this instance of Tracker with these new values.
			syncProfile(tracker, datapoints, privacy, environment);
		}
	}

	@WorkerThread
	@Override
	public void syncProfile(@NonNull final InstanceState tracker,
			@NonNull final DataPointManager datapoints,
			@NonNull final PrivacyProfileManager privacy,
			@NonNull final Throttle environment) {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			// Precondition: initialize has run, since every field read here is assigned there. The
			// init response is read once and reused below.
			final InitResponse initResponse = init.getResponse();

			// Device id comes from the identity profile, with the tracker's fallback given to
			// optString as the default.
			final String controlsIds =
					JsonConverter.optString(identity.getDeviceId(),
							tracker.getDeviceIdFallback());

			datapoints.getInstanceDataPoints().setDeviceId(controlsIds);
			datapoints.getInstanceDataPoints().setFirstStartTimeMillis(identity.getFirstStartTimeMillis());
			datapoints.getInstanceDataPoints().setSdkConfig(JsonConverter.optJsonObject(initResponse.getConfig().getSdkConfig(),
						null));
			datapoints.getInstanceDataPoints().setInstallResult(install.getInstallResult());
			datapoints.setDenyDatapoints(initResponse.getPrivacy().getDenyDatapoints());
			datapoints.setDenyEventNames(initResponse.getPrivacy().getDenyEventNames());
			// Payload types that the init response switches off; see getDisabledPayloadTypes.
			datapoints.setDisabledPayloadTypes(getDisabledPayloadTypes(initResponse));
			datapoints.setAllowCustomIds(initResponse.getPrivacy().getAllowCustomIds());
			datapoints.setIdentityLinkFilters(initResponse.getPrivacy().getDenyIdentityLinks(),
					initResponse.getPrivacy().getAllowIdentityLinks());
			datapoints.setAllowEventNames(initResponse.getPrivacy().getAllowEventNames());
			datapoints.getInstanceDataPoints().setDeviceIdOriginal(identity.getDeviceIdOriginal());
			datapoints.getInstanceDataPoints().setSessionToken(device.getSessionToken());
			datapoints.getInstanceDataPoints().setSdkParameters(install.getSdkParameters());
			datapoints.getInstanceDataPoints().setDeeplinkResult(install.getDeeplinkResult());
			datapoints.getInstallDataPoints().setGoogleReferrer(install.getGoogleReferrer());
			datapoints.getInstallDataPoints().setHuaweiReferrer(install.getHuaweiReferrer());
			datapoints.getInstallDataPoints().setSamsungReferrer(install.getSamsungReferrer());
			datapoints.getInstallDataPoints().setMetaReferrer(install.getMetaReferrer());
			datapoints.getInstallDataPoints().setReferrerParameters(install.getReferrerParameters());
			datapoints.getInstanceDataPoints().setAttributionParameters(install.getAttributionParameters());
			datapoints.getInstallDataPoints().setReferrerReady(install.isReferrerReady());

			// setUrls is a static call on PayloadType, so the URLs apply to every user of that
			// class, not only this instance.
			environment.setInterval(initResponse.getNetworking().getTrackingInterval());
			PayloadType.setUrls(initResponse.getNetworking().getUrls());

			// Privacy
			privacy.setRemoteProfiles(initResponse.getPrivacy().getProfiles());
			privacy.setProfileEnabled("_alat", install.isReferrerReady());
			privacy.setProfileEnabled("_dlat", datapoints.getInstallDataPoints().isDeviceLimitAdTracking());
			// isLoaded takes LOCK again, which is allowed because Java monitors are reentrant.
			privacy.setProfileEnabled("_gdpr", isLoaded());
			datapoints.setPrivacyDatapointDenyList(privacy.getDatapointDenyList());
			datapoints.setPrivacyPayloadDenyList(privacy.getPayloadDenyList());

			// Other stuff
			datapoints.setConsentApplies(initResponse.getPrivacy().getConsent().isApplied());
			// The consent payload carries the applied and required flags, the current state and
			// its timestamp.
			datapoints.setConsent(ConsentPayload.build(initResponse.getPrivacy().getConsent().isApplied(),
						initResponse.getPrivacy().getConsent().isRequired(),
						consent.getConsentState(),
						consent.getConsentStateTimeMillis()));

			// The disabled reason is copied only while init is disabled and is set to null
			// otherwise, so a reason from an earlier sync does not remain.
			if (init.isDisabled()) {
				datapoints.getInstanceDataPoints().setSdkDisabledReason(init.getResponse().getSdkDisabled().getReason());
			} else {
				datapoints.getInstanceDataPoints().setSdkDisabledReason(null);
			}
			// Init readiness is copied last, after every other setting above is in place.
			datapoints.setInitReady(init.isReady());
		}
	}

	@WorkerThread
	@Override
	protected void initialize() {
		// Stores and queues are built before LOCK is taken; only publishing and loading happen
		// under it. All the profiles share this storage, and each queue has its own name.
		final KeyValueStore storage = SharedPrefsStore.createNamed(context,
				taskManager,
				"com.kochava.tracker.tracker.profile");
		final PayloadQueue eventQueue = DefaultPayloadQueue.build(
				context,
				taskManager,
				"com.kochava.tracker.tracker.profile.events_queue",
				100);
		final PayloadQueue updateQueue = DefaultPayloadQueue.build(
				context,
				taskManager,
				"com.kochava.tracker.tracker.profile.updates_queue",
				100);
		final PayloadQueue identityLinkQueue = DefaultPayloadQueue.build(
				context,
				taskManager,
				"com.kochava.tracker.tracker.profile.identitylink_queue",
				100);
		final PayloadQueue tokenQueue = DefaultPayloadQueue.build(
				context,
				taskManager,
				"com.kochava.tracker.tracker.profile.token_queue",
				100);
		final PayloadQueue sessionQueue = DefaultPayloadQueue.build(
				context,
				taskManager,
				"com.kochava.tracker.tracker.profile.session_queue",
				100);
		final PayloadQueue clickQueue = DefaultPayloadQueue.build(
				context,
				taskManager,
				"com.kochava.tracker.tracker.profile.clicks_queue",
				100);

		// Of these profiles, identity, init and consent also receive startTime.
		final ClashBridge identity = new DefaultClashBridge(storage, startTime);
		final InitProfile init = new DefaultInitProfile(storage, startTime);
		final InstallProfile install = new DefaultInstallProfile(storage);
		final PrivacyProfile privacyProfile = new DefaultPrivacyProfile(storage);
		final SessionProfile device = new DefaultSessionProfile(storage);
		final ConsentProfile consent = new DefaultConsentProfile(storage, startTime);
		final EventProfile event = new DefaultEventProfile(storage);

		synchronized (LOCK) {
			this.storage = storage;
			this.eventQueue = eventQueue;
			this.updateQueue = updateQueue;
			this.identityLinkQueue = identityLinkQueue;
			this.tokenQueue = tokenQueue;
			this.sessionQueue = sessionQueue;
			this.clickQueue = clickQueue;

			this.identity = identity;
			this.init = init;
			this.install = install;
			this.privacyProfile = privacyProfile;
			this.device = device;
			this.consent = consent;
			this.event = event;

			// Each profile loads its saved values here; identity must be loaded before
			// isFirstStart is checked below.
			this.identity.load();
			this.init.load();
			this.install.load();
			this.privacyProfile.load();
			this.device.load();
			this.consent.load();
			this.event.load();

            // On the first start only, ProfileMigration.migrate runs with the loaded identity,
            // install and device profiles, while LOCK is still held.
            if (this.identity.isFirstStart()) {
            	ProfileMigration.migrate(context, startTime, identity, install, device);
            }
		}
	}

	@Override
	protected void setOptOut(final boolean isNowOptedOut) throws ProfileLoadException {
		tryThrowIsDisabled(5000);
		synchronized (LOCK) {
			// One lock hold covers all seven profiles, the shared store and all six queues; other
			// methods that take LOCK wait until every one of them has the flag.
			identity.applyOptOut(isNowOptedOut);
			init.applyOptOut(isNowOptedOut);
			install.applyOptOut(isNowOptedOut);
			privacyProfile.applyOptOut(isNowOptedOut);
			device.applyOptOut(isNowOptedOut);
			consent.applyOptOut(isNowOptedOut);
			event.applyOptOut(isNowOptedOut);
			storage.applyOptOut(isNowOptedOut);
			eventQueue.applyOptOut(isNowOptedOut);
			updateQueue.applyOptOut(isNowOptedOut);
			identityLinkQueue.applyOptOut(isNowOptedOut);
			tokenQueue.applyOptOut(isNowOptedOut);
			sessionQueue.applyOptOut(isNowOptedOut);
			clickQueue.applyOptOut(isNowOptedOut);
		}
	}

	/**
	 * Lists the payload types that the init response disables.
	 */
	@NonNull
	private List getDisabledPayloadTypes(@NonNull InitResponse response) {
		final List<PayloadType> disabled = new ArrayList<>();

		// Each check adds types only when its feature is off. For example, sessions and
		// attribution off give [SessionBegin, SessionEnd, GetAttribution]; with all features on,
		// the list is empty.
		if ( ! response.getSessions().isEnabled()) {
			disabled.add(PayloadType.SessionBegin);
			disabled.add(PayloadType.SessionEnd);
		}

		if ( ! response.getPushNotifications().isEnabled()) {
			disabled.add(PayloadType.PushTokenAdd);
			disabled.add(PayloadType.PushTokenRemove);
		}

		if ( ! response.getInstall().isUpdatesEnabled()) {
			disabled.add(PayloadType.Update);
		}

		if ( ! response.getAttribution().isEnabled()) {
			disabled.add(PayloadType.GetAttribution);
		}

		return disabled;
	}
}
