/*
 * Central table of the string names that tracker code uses for jobs, job groups and dependencies,
 * held as public static fields. The fields are grouped by prefix: JOB_, JOB_GROUP_, DEPENDENCY_
 * and a single ORDER_ID_ entry. Each value is its constant's name in upper camel case with the
 * underscores removed, so JOB_PAYLOAD_QUEUE_EVENTS holds "JobPayloadQueueEvents", and no two
 * values are equal. ALL_JOB_NAMES gathers only the first block of job names; every name declared
 * after that list stays out of it.
 */
package com.kochava.tracker.job.internal;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import java.util.Arrays;
import java.util.List;

@AnyThread
public final class TrackerJobNames
{
	// Internal Job names.
	@NonNull public static String JOB_INIT = "JobInit";
	/**
	 * Every name from JOB_INIT to JOB_PAYLOAD_QUEUE_EVENTS appears, in this order, in
	 * ALL_JOB_NAMES, so a name added or reordered here must be mirrored in that list.
	 */
	@NonNull public static String JOB_INIT_COMPLETED = "JobInitCompleted";
	@NonNull public static String JOB_BACK_FILL_PAYLOADS = "JobBackFillPayloads";
	@NonNull public static String JOB_GOOGLE_REFERRER = "JobGoogleReferrer";
	@NonNull public static String JOB_GOOGLE_ADVERTISING_ID = "JobGoogleAdvertisingId";
	@NonNull public static String JOB_SAMSUNG_CLOUD_ADVERTISING_ID = "JobSamsungCloudAdvertisingId";
	@NonNull public static String JOB_GOOGLE_APP_SET_ID = "JobGoogleAppSetId";
	@NonNull public static String JOB_AMAZON_ADVERTISING_ID = "JobAmazonAdvertisingId";
	@NonNull public static String JOB_HUAWEI_REFERRER = "JobHuaweiReferrer";
	@NonNull public static String JOB_HUAWEI_ADVERTISING_ID = "JobHuaweiAdvertisingId";
	@NonNull public static String JOB_SAMSUNG_REFERRER = "JobSamsungReferrer";
	@NonNull public static String JOB_META_ATTRIBUTION_ID = "JobMetaAttributionId";
	@NonNull public static String JOB_META_REFERRER = "JobMetaReferrer";
	@NonNull public static String JOB_INSTALL = "JobInstall";
	@NonNull public static String JOB_UPDATE_INSTALL = "JobUpdateInstall";
	@NonNull public static String JOB_UPDATE_PUSH = "JobUpdatePush";
	@NonNull public static String JOB_PAYLOAD_QUEUE_CLICKS = "JobPayloadQueueClicks";
	@NonNull public static String JOB_PAYLOAD_QUEUE_UPDATES = "JobPayloadQueueUpdates";
	@NonNull public static String JOB_PAYLOAD_QUEUE_TOKENS = "JobPayloadQueueTokens";
	@NonNull public static String JOB_PAYLOAD_QUEUE_IDENTITY_LINKS = "JobPayloadQueueIdentityLinks";
	@NonNull public static String JOB_PAYLOAD_QUEUE_SESSIONS = "JobPayloadQueueSessions";
	@NonNull public static String JOB_PAYLOAD_QUEUE_EVENTS = "JobPayloadQueueEvents";

	/**
	 * Holds, in declaration order, the 22 names declared above it and none of those below.
	 * Arrays.asList returns a fixed-size list backed by an array: set works, but add and remove
	 * throw UnsupportedOperationException. The values are captured when the class initializes, so
	 * a later assignment to one of these non-final fields does not change the list.
	 */
	@NonNull public static List<String> ALL_JOB_NAMES = Arrays.asList(
			JOB_INIT,
			JOB_INIT_COMPLETED,
			JOB_BACK_FILL_PAYLOADS,
			JOB_GOOGLE_REFERRER,
			JOB_GOOGLE_ADVERTISING_ID,
			JOB_SAMSUNG_CLOUD_ADVERTISING_ID,
			JOB_GOOGLE_APP_SET_ID,
			JOB_AMAZON_ADVERTISING_ID,
			JOB_HUAWEI_REFERRER,
			JOB_HUAWEI_ADVERTISING_ID,
			JOB_SAMSUNG_REFERRER,
			JOB_META_ATTRIBUTION_ID,
			JOB_META_REFERRER,
			JOB_INSTALL,
			JOB_UPDATE_INSTALL,
			JOB_UPDATE_PUSH,
			JOB_PAYLOAD_QUEUE_CLICKS,
			JOB_PAYLOAD_QUEUE_UPDATES,
			JOB_PAYLOAD_QUEUE_TOKENS,
			JOB_PAYLOAD_QUEUE_IDENTITY_LINKS,
			JOB_PAYLOAD_QUEUE_SESSIONS,
			JOB_PAYLOAD_QUEUE_EVENTS);

	/**
	 * Names from here to the end of the class are left out of ALL_JOB_NAMES. Any of them that
	 * should be listed there must be added to that list as well as declared.
	 */
	@NonNull public static String JOB_GROUP_PUBLIC_API_PRIORITY = "JobGroupPublicApiPriority";
	@NonNull public static String JOB_GROUP_PUBLIC_API_SETTERS = "JobGroupPublicApiSetters";
	@NonNull public static String JOB_GROUP_SLEEP = "JobGroupSleep";
	@NonNull public static String JOB_GROUP_ASYNC_DATAPOINTS_GATHERED = "JobGroupAsyncDatapointsGathered";
	@NonNull public static String JOB_GROUP_PAYLOAD_QUEUE_BASE = "JobGroupPayloadQueueBase";
	/**
	 * Despite the JOB_ prefix, this name and the job names after it are not part of ALL_JOB_NAMES.
	 */
	@NonNull public static String JOB_EXECUTE_ADVANCED_INSTRUCTION = "JobExecuteAdvancedInstruction";
	@NonNull public static String JOB_REGISTER_DEEPLINKS_AUGMENTATION = "JobRegisterDeeplinksAugmentation";
	@NonNull public static String JOB_REGISTER_DEEPLINK_WRAPPER_DOMAIN = "JobRegisterDeeplinkWrapperDomain";
	@NonNull public static String JOB_REGISTER_CUSTOM_IDENTIFIER = "JobRegisterCustomIdentifier";
	@NonNull public static String JOB_REGISTER_CUSTOM_VALUE = "JobRegisterCustomValue";
	@NonNull public static String JOB_REGISTER_IDENTITY_LINK = "JobRegisterIdentityLink";
	@NonNull public static String JOB_SET_APP_LIMIT_AD_TRACKING = "JobSetAppLimitAdTracking";
	@NonNull public static String JOB_SET_CONSENT_STATE = "JobSetConsentState";
	@NonNull public static String JOB_UPDATE_PRIVACY_PROFILE = "JobUpdatePrivacyProfile";
	@NonNull public static String JOB_RETRIEVE_INSTALL_ATTRIBUTION = "JobRetrieveInstallAttribution";
	@NonNull public static String JOB_RETRIEVE_DEVICE_ID = "JobRetrieveDeviceId";
	@NonNull public static String JOB_PROCESS_DEFERRED_DEEPLINK = "JobProcessDeferredDeeplink";
	@NonNull public static String JOB_PROCESS_STANDARD_DEEPLINK = "JobProcessStandardDeeplink";
	@NonNull public static String JOB_PROCESS_PUSH_OPEN = "JobProcessPushOpen";
	@NonNull public static String JOB_SET_PUSH_STATE = "JobSetPushState";
	@NonNull public static String JOB_BUILD_EVENT = "JobBuildEvent";
	@NonNull public static String JOB_REGISTER_DEFAULT_EVENT_PARAMETER = "JobRegisterDefaultEventParameter";
	/**
	 * The dependency names follow the same upper camel case rule and also need values distinct
	 * from every other name here.
	 */
	@NonNull public static String DEPENDENCY_HOST_SLEEP = "DependencyHostSleep";
	@NonNull public static String DEPENDENCY_PRIVACY_PROFILE_SLEEP = "DependencyPrivacyProfileSleep";
	@NonNull public static String DEPENDENCY_ATTRIBUTION_WAIT = "DependencyAttributionWait";
	@NonNull public static String DEPENDENCY_POST_INSTALL_READY = "DependencyPostInstallReady";
	@NonNull public static String DEPENDENCY_INSTANT_APP_DEEPLINK_PROCESSED = "DependencyInstantAppDeeplinkProcessed";
	@NonNull public static String DEPENDENCY_RATE_LIMIT = "DependencyRateLimit";
	@NonNull public static String DEPENDENCY_INSTALL_TRACKING_WAIT = "DependencyInstallTrackingWait";
	@NonNull public static String DEPENDENCY_CLICK_TRACKING_WAIT = "DependencyClickTrackingWait";
	@NonNull public static String DEPENDENCY_IDENTITY_LINK_TRACKING_WAIT = "DependencyIdentityLinkTrackingWait";
	@NonNull public static String ORDER_ID_EVENTS = "OrderIdEvents";
}
