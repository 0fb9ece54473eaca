package com.melnovio.common.api;

import android.app.Application;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallationsException;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.CustomSignals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigServerException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.analytics.AllAppLinks;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.InstallAttribution;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.host.HostManager;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.IpUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.SecureStringAdapter;
import com.melnovio.common.utils.ServerDateUtils;
import com.melnovio.common.utils.SubnetMatcher;
import com.melnovio.common.utils.TimedCache;
import app.executor.TaskPoster;
import app.connect.model.ConfigSource;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.EOFException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

public class ApiConfigManager {
    /**
     * Refresh windows for refreshIfNeeded: 3 minutes until a fetch has activated, and 10 minutes
     * always. Both are reset on init and on every full refresh.
     */
    private final TimedCache shortCache = new TimedCache(TimeUnit.MINUTES.toMillis(3L)),
            longCache = new TimedCache(TimeUnit.MINUTES.toMillis(10L));
    private volatile Map<String, SceneConfig> scenes;
    private volatile Integer configVersion;
    private volatile Field reflectField;
    /**
     * Both are swapped as a whole in applyRootConfig and read only under subnetLock.
     */
    private volatile Map<String, SubnetMatcher> ipCidrCache = new HashMap<>();
    private volatile Set<String> invalidSubnets = new HashSet<>();
    private final Object subnetLock = new Object();
    private final Map<Class<?>, Object> instanceMap = new ConcurrentHashMap<>();
    /**
     * Last raw string applied per key, guarded by its own monitor.
     */
    private final Map<String, String> lastValues = new HashMap<>();
    private final Object remoteLock = new Object();
    /**
     * remoteValues holds the signals last pushed to Firebase. appliedValues holds those in effect
     * at the last successful activation.
     */
    private final Map<String, String>
            remoteValues = new HashMap<>(),
            appliedValues = new HashMap<>();
    /**
     * Nothing in this class clears the flag, so tryStartFetch runs refreshAll only for its first
     * caller. Later callers go through the incremental path in fetchConfig.
     */
    private final AtomicBoolean fetching = new AtomicBoolean(false);
    private static volatile ApiConfigManager instance;
    private static volatile boolean initialized;
    private static volatile boolean fetchDone;
    private static volatile CancellationSignal cancelSignal;
    /**
     * Insertion order fixes configKeys, and with it the order sections are applied on init and on
     * activation.
     */
    private final Map<String, Class<?>>
            configClasses = new LinkedHashMap<>();
    private final String[] configKeys;

    protected ApiConfigManager() {
        configClasses.put("tik_static_data", RootConfig.class);
        configClasses.put("tik_eval_network", HostConfig.class);
        configClasses.put("tik_ad_preference", AdConfig2.class);
        configClasses.put("tik_push_data", PushConfig.class);
        configClasses.put("tik_profile_rules", ProfileRulesConfig.class);

        configKeys = configClasses.keySet().toArray(new String[0]);
    }

    /**
     * ConcurrentHashMap rejects null values, so null means removal.
     */
    private <T> void putInstance(final Class<T> configClass, final T instance) {
        if (instance == null) {
            instanceMap.remove(configClass);
        } else {
            instanceMap.put(configClass, instance);
        }
    }

    private <T> T getInstanceOf(final Class<T> configClass) {
        return (T) instanceMap.get(configClass);
    }

    /**
     * Empty JSON removes the stored instance. If parsing throws, the stored instance stays as it
     * was, while the apply step below still runs with null.
     */
    private <T> void applyConfigJson(final String json, final Class<T> configClass) {
        T instance = null;
        if (TextUtils.isEmpty(json)) {
            putInstance(configClass, null);
        } else {
            try {
                instance = JsonUtils.fromJson(json, configClass);
                putInstance(configClass, instance);
            } catch (Throwable e) {
                RxErrorUtils.reportError(e);
            }
        }
        // The apply step also runs for null, so dependent state is reset when a section
        // disappears. PushConfig and ProfileRulesConfig have no apply step and are read on demand.
        try {
            if (configClass == RootConfig.class) {
                applyRootConfig((RootConfig) (Object) instance);
            } else if (configClass == HostConfig.class) {
                applyHostConfig((HostConfig) (Object) instance);
            } else if (configClass == AdConfig2.class) {
                applyAdConfig((AdConfig2) (Object) instance);
            }
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    private String[] defaultServerList() {
        return new String[]{"203.0.113.1:8443", "203.0.113.2:8443", "203.0.113.3:8443", "203.0.113.4:8443",
                "203.0.113.5:8443", "203.0.113.6:8443", "203.0.113.6:8443", "203.0.113.7:8443",
                "203.0.113.8:8443", "203.0.113.9:8443", "203.0.113.10:8443", "203.0.113.11:8443",
                "203.0.113.12:8443", "203.0.113.13:8443", "203.0.113.14:8443", "203.0.113.15:8443",
                "203.0.113.16:8443", "203.0.113.17:8443"};
    }

    /**
     * With no Firebase instance the value comes from prefs; otherwise it comes from Firebase and
     * is written through to prefs. onConfigApplied sees every key on each pass. Parsing happens
     * only when the raw string changed.
     */
    private void applyRemoteValue(final FirebaseRemoteConfig instance, final String key) {
        final String value;
        if (instance == null) {
            value = loadCachedValue(key);
        } else {
            value = fetchValue(instance, key);
        }
        onConfigApplied(key, value, instance != null);
        if (setIfChanged(key, value)) {
            applyConfigForKey(key, value);
        }
    }

    @Nullable
    private HostConfig getActiveHostConfig() {
        final HostConfig config = getHostConfig();
        return isHostConfigEnabled(config) ? config : null;
    }

    /**
     * null is stored as "", which loadCachedValue and applyConfigJson both treat as empty.
     */
    private static void cacheValue(final String key, final String value) {
        try {
            PrefsUtils.put(key, value == null ? "" : value);
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    @Nullable
    private HostConfig getHostConfig() {
        return getInstanceOf(HostConfig.class);
    }

    // type 3: backup endpoints, 4: backup domains, 5: backup domains v2
    @NonNull
    private String[] getHostsForType(@Nullable HostConfig config, final int type) {
        final String[] hosts;
        if (!isHostConfigEnabled(config)) {
            hosts = null;
        } else if (type == 3) {
            hosts = config.backupEndPoints;
        } else {
            final PlatformsConfig platforms = config.platforms;
            final PlatformConfig pc = platforms == null ? null : platforms.android;
            if (pc == null) {
                hosts = null;
            } else  if (type == 4) {
                hosts = pc.backupDomains;
            } else if (type == 5) {
                hosts = pc.backupDomainsV2;
            } else {
                hosts = null;
            }
        }
        return hosts == null ? new String[0] : hosts;
    }

    @Nullable
    private static FirebaseRemoteConfig getRemoteConfig() {
        try {
            return FirebaseRemoteConfig.getInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    // Encodes vip (1), not tracking (10) and new user (100) as one number
    private int computeUserType() {
        final int result = (UserManager.getInstance().isVip() ? 1 : 0) +
                (InstallAttribution.getInstance().isTracking() ? 0 : 10);
        return UserManager.isNewUser() ? 100 + result : result;
    }

    private static int orDefault(@Nullable final Integer value, final int defValue) {
        return value == null ? defValue : value;
    }

    /**
     * enabled must be explicitly true, and a missing flag counts as disabled.
     */
    private boolean isHostConfigEnabled(@Nullable final HostConfig config) {
        return config != null && config.enabled != null && config.enabled;
    }

    /**
     * GaiException is matched by class name rather than instanceof.
     */
    private boolean isNetworkError(final Throwable e) {
        return (e instanceof UnknownHostException) ||
                (e instanceof EOFException) ||
                (e instanceof SocketTimeoutException) ||
                (e instanceof SocketException) ||
                (e instanceof SSLHandshakeException) ||
                (e instanceof ErrnoException) ||
                (e instanceof CertificateException) ||
                (e instanceof SSLProtocolException) ||
                (e instanceof SSLPeerUnverifiedException) ||
                "android.system.GaiException".equals(e.getClass().getName());
    }

    private void applyConfigForKey(final String key, final String newConfig) {
        if (key == null) {
            return;
        }
        final Class<?> configClass = configClasses.get(key);
        if (configClass != null) {
            applyConfigJson(newConfig, configClass);
        }
    }

    /**
     * Pushes custom signals to Firebase only when they differ from the last pushed set, by size or
     * any value. A null value removes its key. For example, {current_region=x} against new
     * {current_region=x, os_version=null} differs by size, even though nothing is stored for
     * os_version. Returns whether anything changed.
     */
    private boolean refreshRemoteValues() {
        final FirebaseRemoteConfig config = getRemoteConfig();
        if (config == null) {
            return false;
        } else {
            final Map<String, String> signals = collectSignals(config);
            final CustomSignals.Builder set = new CustomSignals.Builder();
            final boolean changed;
            synchronized (remoteLock) {
                boolean diff = remoteValues.size() != signals.size();
                for (Map.Entry<String, String> entry : signals.entrySet()) {
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    set.put(entry.getKey(), entry.getValue());
                    if (value != null) {
                        diff |= !Objects.equals(remoteValues.put(key, value), value);
                    } else {
                        diff |= remoteValues.remove(key) != null;
                    }
                }
                changed = diff;
            }
            if (changed) {
                config.setCustomSignals(set.build());
                onSignalsCollected(signals);
                AnalyticsLogger.getInstance().setUserProperty("sp", signals.get("current_region"));
            }
            return changed;
        }
    }

    private boolean matchesSubnet(final Set<String> subnetConf, final InetAddress checkIp) {
        if (checkIp == null) {
            return false;
        }
        SubnetMatcher matcher;
        synchronized (subnetLock) {
            final Map<String, SubnetMatcher> ipCidr = ipCidrCache;
            for (final String subnet : subnetConf) {
                if (!TextUtils.isEmpty(subnet)) {
                    if (!invalidSubnets.contains(subnet)) {
                        matcher = ipCidr.get(subnet);
                        if (matcher == null) {
                            final int slash = subnet.indexOf("/");
                            if (slash <= 0) {
                                invalidSubnets.add(subnet);
                                continue;
                            }
                            try {
                                final InetAddress ia = InetAddress.getByName(subnet.substring(0, slash));
                                final int prefLength = Integer.parseInt(subnet.substring(slash + 1));
                                matcher = new SubnetMatcher(ia, prefLength);
                                ipCidr.put(subnet, matcher);
                            } catch (Throwable e) {
                                RxErrorUtils.reportError(e);
                                invalidSubnets.add(subnet);
                                continue;
                            }
                        }
                        if (matcher.matches(checkIp)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean boolOrDefault(final Boolean value, final boolean defValue) {
        return value == null ? defValue : value;
    }

    /**
     * Only an explicit false disables, so a missing value leaves join lines on.
     */
    private boolean isJoinLinesDisabled(final HostConfig config) {
        return config != null && config.joinLines != null && !config.joinLines;
    }

    /**
     * The swap happens under the class lock, and the cancel happens outside it. Cancelling the old
     * signal ends the retry chain that was using it. Errors from cancel are ignored.
     */
    private void swapCancelSignal(final CancellationSignal newSignal) {
        final CancellationSignal oldSignal;
        synchronized (ApiConfigManager.class) {
            oldSignal = cancelSignal;
            cancelSignal = newSignal;
        }
        if (oldSignal == null) {
            return;
        }
        try {
            oldSignal.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Compares the signals last pushed with the snapshot saved when a fetch last activated. Null
     * and "" count as equal in both directions, so an applied "" against a missing remote value is
     * not a change. remoteValues never holds null values, because refreshRemoteValues removes
     * those keys.
     */
    private boolean hasRemoteChanges() {
        synchronized (remoteLock) {
            if (appliedValues.size() != remoteValues.size()) {
                return true;
            }
            for (Map.Entry<String, String> entry : remoteValues.entrySet()) {
                final String key = entry.getKey();
                final String val = entry.getValue();
                final String obj = appliedValues.get(key);
                if (!Objects.equals(obj, val) &&
                        (val != null || !obj.isEmpty()) &&
                        (obj != null || !val.isEmpty())) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean tryStartFetch() {
        if (fetching.compareAndSet(false, true)) {
            refreshAll();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same class and message count as one error, so a retried failure is recorded once.
     */
    private boolean containsSimilarError(final List<Throwable> list, final Throwable e) {
        for (Throwable throwable : list) {
            if (throwable.getClass() == e.getClass() &&
                    TextUtils.equals(throwable.getMessage(), e.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private void updateAppDefaults() {
        try {
            final int versionCode = ServerDateUtils.getVersionCode(FobApp.getAppContext());
            final String appConfig = getPatchAppDefault(versionCode);
            AppConfigManager.getInstance().setLastSyncData(appConfig);
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    private static Task fetchAfter(final FirebaseRemoteConfig config, final Void ignored) throws Exception {
        return config.activate();
    }

    /**
     * Sorts errors before retrying. Network errors are never recorded. Certificate-path,
     * installation, server and throttling errors are collected once per class and message. A
     * client exception is unwrapped to its cause unless that cause is a network error. Any other
     * exception is recorded at once. Once no retries are left or the signal is cancelled, the
     * collected errors are recorded in one pass.
     */
    private void onFetchFailure(final List list, final int retryCount, final CancellationSignal cancel,
                                final boolean timeout, final Exception e) {
        Throwable throwable = e;
        if (!isNetworkError(throwable)) {
            if (e instanceof CertPathValidatorException ||
                    e instanceof FirebaseInstallationsException ||
                    e instanceof FirebaseRemoteConfigServerException ||
                    e instanceof FirebaseRemoteConfigFetchThrottledException) {
                if (!containsSimilarError(list, throwable)) {
                    list.add(throwable);
                }
            } else if (e instanceof FirebaseRemoteConfigClientException) {
                if (throwable.getCause() != null && isNetworkError(e.getCause())) {
                    // Ignore since network error
                } else {
                    if (throwable.getCause() != null) {
                        throwable = e.getCause();
                    }
                    if (!containsSimilarError(list, throwable)) {
                        list.add(throwable);
                    }
                }
            } else {
                AnalyticsLogger.getInstance().recordException2(e);
            }
        }
        // fetchRemoteWithCache starts at 2, so a chain makes at most three attempts. Cancelling
        // the signal stops the chain before the next attempt.
        if (retryCount > 0 && !cancel.isCanceled()) {
            fetchWithRetry(cancel, retryCount - 1, timeout, list);
        } else if (!list.isEmpty()) {
            final Map<Class<?>, String> cache = new HashMap<>();
            for (Object o : list) {
                final Throwable t = (Throwable) o;
                if (cache.containsKey(t.getClass()) && TextUtils.equals(cache.get(t.getClass()), t.getMessage())) {
                    continue;
                }
                cache.put(t.getClass(), t.getMessage());
                try {
                    AnalyticsLogger.getInstance().recordException2(t);
                } catch (Throwable ex) {
                    RxErrorUtils.reportError(ex);
                }
            }
        }
    }

    /**
     * The complete listener also fires on failure, but failures and retries are handled in
     * onFetchFailure, so this only acts on success. appliedValues takes the signals as they were
     * before the fetch started. If signals changed while the fetch was in flight, hasRemoteChanges
     * still reports a difference.
     */
    private void onFetchComplete(final Map oldRemoteValues, final CancellationSignal cancel, final Task task) {
        if (!task.isSuccessful()) {
            return;
        }
        synchronized (remoteLock) {
            appliedValues.clear();
            appliedValues.putAll(oldRemoteValues);
        }
        // Result tells whether any activated values changed
        final boolean changed = (boolean) task.getResult();
        onFetchActivated(cancel, oldRemoteValues);
    }

    /**
     * Realtime activation re-applies values but leaves appliedValues untouched.
     */
    private void onUpdateComplete(final Task ignored) {
        onFetchActivated(null, null);
    }

    /**
     * Region parts fall back to "" when no region is known. The campaign falls back to the install
     * app version. An out-of-memory error is rethrown. Other failures are reported and return
     * whatever was collected before them.
     */
    private Map<String, String> collectSignals(@NonNull final FirebaseRemoteConfig ignored) {
        final Map<String, String> signals = new HashMap<>();

        try {
            final String campaign = AllAppLinks.getDeferredCampaign();
            final String utmCampaign = TextUtils.isEmpty(campaign) ?
                    InstallAttribution.getInstance().getAppVersion() : campaign;
            final Pair<String, String> region = AnalyticsLogger.getInstance().findFirstTarget();
            signals.put("region_source", region == null ? "" : region.first);
            signals.put("current_region", region == null ? "" : region.second);
            signals.put("register_region", AnalyticsLogger.getInstance().getTarget("tu"));
            signals.put("os_version", AppUtils.getOsVersion());
            signals.put("utm_campaign", utmCampaign);
        } catch (OutOfMemoryError e) {
            RxErrorUtils.reportError(e);
            throw e;
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
        return signals;
    }

    /**
     * The cause is set to "no_data", "disabled", "invalid" or "empty" when null is returned. A
     * result is (id, (config, secure)).
     */
    @Nullable
    private Pair<String, Pair<String, String>> resolveMwRegion(final int regionId, final AtomicReference<String> cause) throws Exception {
        final MwData mwData = getInstanceOf(RootConfig.class) == null ? null : getInstanceOf(RootConfig.class).establishing == null ? null : getInstanceOf(RootConfig.class).establishing.mwData;
        if (mwData == null || !mwData.enabled) {
            cause.set(mwData == null ? "no_data" : "disabled");
            return null;
        } else if (TextUtils.isEmpty(mwData.id)) {
            cause.set("invalid");
            return null;
        } else if (TextUtils.isEmpty(mwData.config)) {
            cause.set("empty");
            return null;
        }
        return new Pair<>(mwData.id, new Pair<>(mwData.config, mwData.secure));
    }

    private void fetchRemoteDefault(@NonNull final CancellationSignal cancellationSignal) {
        fetchRemoteWithCache(cancellationSignal, false);
    }

    /**
     * Checks run in order and the first failure sets the cause. The time bounds are inclusive. A
     * missing activeTimeMs or deadlineTimeMs parses as 0, so an unset deadline fails with
     * "deadline" for any positive time.
     */
    @Nullable
    private Pair<String, Pair<String, String>> resolveBetaRegion(final int regionId, final AtomicReference<String> cause) throws Exception {
        final BetaData betaData = (getInstanceOf(RootConfig.class) == null ? null : getInstanceOf(RootConfig.class).establishing == null ? null : getInstanceOf(RootConfig.class).establishing.betaData);
        if (betaData == null || !betaData.enabled) {
            cause.set(betaData == null ? "no_data" : "disabled");
            return null;
        } else {
            final long current = ServerTimeUtils.getTimeErrorRange();
            if (current < betaData.activeTimeMs) {
                cause.set("inactive");
                return null;
            } else if (current > betaData.deadlineTimeMs) {
                cause.set("deadline");
                return null;
            } else if (TextUtils.isEmpty(betaData.id)) {
                cause.set("invalid");
                return null;
            } else if (TextUtils.isEmpty(betaData.config)) {
                cause.set("empty");
                return null;
            } else if (betaData.excludeUserTypes != null && !betaData.excludeUserTypes.isEmpty() &&
                    betaData.excludeUserTypes.contains(computeUserType())) {
                cause.set("exclude");
                return null;
            }
            return new Pair<>(betaData.id, new Pair<>(betaData.config, betaData.secure));
        }
    }

    /**
     * A retry budget of 2 means the first attempt plus up to two retries.
     */
    private void fetchRemoteWithCache(@NonNull final CancellationSignal cancellationSignal, final boolean timeout) {
        fetchWithRetry(cancellationSignal, 2, timeout, new ArrayList<>());
    }

    /**
     * TextUtils.equals matches null with null, but null and "" count as different here.
     */
    private boolean setIfChanged(final String key, final String newValue) {
        synchronized (lastValues) {
            if (TextUtils.equals(lastValues.get(key), newValue)) {
                return false;
            }
            lastValues.put(key, newValue);
        }
        return true;
    }

    private void fetchWithRetry(@NonNull final CancellationSignal cancel,
                                final int retryCount, final boolean timeout, final List<Throwable> errors) {
        if (cancel.isCanceled()) {
            return;
        }
        final FirebaseRemoteConfig config = getRemoteConfig();
        if (config == null) {
            return;
        }
        // Snapshot taken before the fetch, for onFetchComplete to record as the applied signals.
        final Map oldRemoteValues;
        synchronized (remoteLock) {
            oldRemoteValues = new HashMap<>(remoteValues);
        }
        final Task task;
        if (timeout) {
            // When true, this fetch uses a 30-second minimum fetch interval instead of the one
            // from the settings, then activates. Otherwise fetchAndActivate uses the configured
            // interval.
            task = config.fetch(30L)
                    .onSuccessTask(ignored -> fetchAfter(config, ignored));
        } else {
            task = config.fetchAndActivate();
        }
        task.addOnFailureListener(se -> onFetchFailure(errors, retryCount, cancel, timeout, se))
                .addOnCompleteListener(tsk -> onFetchComplete(oldRemoteValues, cancel, tsk));
    }

    /**
     * A null section leaves earlier ad settings in place. With rewardsFallback enabled, missing
     * modes default to 1. When disabled, all modes are 1. When its flag is missing, the modes are
     * untouched. Timeouts change only when present.
     */
    private void applyAdConfig(@Nullable final AdConfig2 config) throws Throwable {
        if (config == null) {
            return;
        }
        updateAppDefaults();
        if (config.rewardsFallback != null && config.rewardsFallback.enabled != null) {
            if (config.rewardsFallback.enabled) {
                AppConfigManager.getInstance().setEarnAdModes(
                        orDefault(config.rewardsFallback.earn2hAdMode, 1),
                        orDefault(config.rewardsFallback.earn1hAdMode, 1),
                        orDefault(config.rewardsFallback.earnConnAdMode, 1));
            } else {
                AppConfigManager.getInstance().setEarnAdModes(1, 1, 1);
            }
        }
        if (config.rewardsInterTimeoutSec != null) {
            AppConfigManager.getInstance().setFirstTimeout(config.rewardsInterTimeoutSec);
        }
        if (config.rewardsVideoTimeoutSec != null) {
            AppConfigManager.getInstance().setSecondTimeout(config.rewardsVideoTimeoutSec);
        }
        if (config.connRewardsTimeoutSec != null) {
            AppConfigManager.getInstance().setThirdTimeout(config.connRewardsTimeoutSec);
        }
    }

    /**
     * The new signal must be in place before the fetch starts with it. Custom signals are
     * pushed first, so the fetch is made with them.
     */
    private void refreshAll() {
        final CancellationSignal signal = new CancellationSignal();
        swapCancelSignal(signal);
        refreshRemoteValues();
        fetchRemoteDefault(signal);
        shortCache.reset();
        longCache.reset();
    }

    public static ApiConfigManager getInstance() {
        if (instance == null) {
            synchronized (LineManager.class) {
                if (instance == null) {
                    instance = new ApiConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * The first entry whose inclusive range contains versionCode wins, and a null bound is open.
     * For example, min 100 with no max matches 120.
     */
    @Nullable
    private String getPatchAppDefault(final int versionCode) {
        final AdConfig2 config = getInstanceOf(AdConfig2.class);
        if (config != null && config.patchAppDefaults != null && !config.patchAppDefaults.isEmpty()) {
            for (PatchAppDefault item : config.patchAppDefaults) {
                if (item == null) {
                    continue;
                }
                if (item.versionMin != null && item.versionMin > versionCode) {
                    continue;
                }
                if (item.versionMax != null && item.versionMax < versionCode) {
                    continue;
                }
                return item.data;
            }
        }
        return null;
    }

    /**
     * Applies the host section to HttpsDnsResolver and HttpClientManager. Each part has its own catch, so a
     * failure in one does not skip psRDns or sniffing.
     */
    private void applyHostConfig(@Nullable final HostConfig config) throws Throwable {
        SniffingSettings sniffing = null;
        final Integer zero = 0;
        if (config != null) {
            try {
                final SideIpSecure sideIpSecure = config.sideIpSecure;
                // When sideIpSecure is absent or disabled, the previous secure host setting is
                // left untouched. When enabled without overwriteDefault or a host, null is passed.
                if (sideIpSecure != null && boolOrDefault(sideIpSecure.enabled, false)) {
                    HttpClientManager.openGlobalConnectIp(sideIpSecure.overwriteDefault && !TextUtils.isEmpty(sideIpSecure.secureHost)
                            ? config.sideIpSecure.secureHost : null);
                }
                // Backup hosts are set for types 3, 4 and 5 whenever the config is present. They
                // become empty arrays when the section is disabled, which clears earlier values.
                for (Integer type : Arrays.asList(3, 4, 5)) {
                    HttpsDnsResolver.INSTANCE.setHostnamesForType(type, getHostsForType(config, type));
                }
                if (isHostConfigEnabled(config)) {
                    final PlatformsConfig platforms = config.platforms;
                    if (platforms != null && platforms.android != null) {
                        HttpsDnsResolver.INSTANCE.setDnsOverrides(platforms.android.hostsPreset);
                    }
                    final HostManager manager = HttpsDnsResolver.INSTANCE;
                    manager.setHeaderOverrides(config.hosts);
                    manager.setEnabled(config.hostsOverSystem);
                }
            } catch (Throwable e) {
                RxErrorUtils.reportError(e);
            }
        }
        final PlatformConfig platform = isHostConfigEnabled(config) && config.platforms != null
                ? config.platforms.android : null;
        if (platform != null && platform.psRDns != null) {
            HttpClientManager.setConnectOverride(Boolean.TRUE.equals(platform.psRDns.enabled),
                    platform.psRDns.src, platform.psRDns.next);
        } else {
            // A disabled or missing psRDns section resets to the defaults rather than keeping the
            // last values.
            HttpClientManager.setConnectOverride(false, "", RDnsDefaults.defaultNext());
        }
        // Sniffing is read even when the host section is disabled, because it does not go through
        // isHostConfigEnabled.
        if (config != null && config.sniffing != null) {
            sniffing = config.sniffing.android;
        }
        // Enabled sniffing fills unset fields with 5 stops, 300 seconds and 2 threads. Anything
        // else becomes an all-zero, disabled setting.
        if (sniffing != null && sniffing.enabled != null && sniffing.enabled) {
            sniffing.enabled = Boolean.TRUE;
            sniffing.stopCount = orDefault(sniffing.stopCount, 5);
            sniffing.stopSeconds = orDefault(sniffing.stopSeconds, 300);
            sniffing.threads = orDefault(sniffing.threads, 2);
        } else {
            sniffing = new SniffingSettings();
            sniffing.enabled = Boolean.FALSE;
            sniffing.stopCount = zero;
            sniffing.stopSeconds = zero;
            sniffing.threads = zero;
        }
        // The normalized settings are written back into the stored config, so getSniffingSettings
        // sees the same defaults passed to HttpsDnsResolver.
        if (config != null) {
            if (config.sniffing == null) {
                config.sniffing = new SniffingConfig();
            }
            config.sniffing.android = sniffing;
        }
        try {
            HttpsDnsResolver.INSTANCE.setRetryPolicy(sniffing.enabled, sniffing.stopCount, sniffing.stopSeconds, sniffing.threads);
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    /**
     * The subnet caches are replaced rather than cleared, so entries from the previous trojanSni
     * config are parsed again. The beta region is rebuilt, or cleared to null when betaData is off
     * or has no regionName.
     */
    private void applyRootConfig(@Nullable final RootConfig data) throws Throwable {
        synchronized (subnetLock) {
            ipCidrCache = new HashMap<>();
            invalidSubnets = new HashSet<>();
        }
        final RegionList.Region region;
        if (data != null && data.establishing != null && data.establishing.betaData != null
                && data.establishing.betaData.enabled && !TextUtils.isEmpty(data.establishing.betaData.regionName)) {
            final BetaData betaData = data.establishing.betaData;
            region = LineManager.getInstance().createRegion(0, -2, betaData.regionName, betaData.regionIcon, true);
        } else {
            region = null;
        }
        LineManager.getInstance().setBetaRegion(region);
    }

    protected static class HostConfig {
        @SerializedName("hosts")
        @Nullable
        public Map<String, String[]> hosts;
        @SerializedName("testUrls")
        @Nullable
        public String[] testUrls;
        @SerializedName("dns")
        @Nullable
        public String[] dns;
        @SerializedName("passTime")
        public long passTime;
        @SerializedName("backupEndPoints")
        @Nullable
        public String[] backupEndPoints;
        @SerializedName("platforms")
        @Nullable
        public PlatformsConfig platforms;
        @SerializedName("blockedTestLineIps")
        @Nullable
        public List<String> blockedTestLineIps;
        @SerializedName("hostsOverSystem")
        public boolean hostsOverSystem;
        @SerializedName("sideIpSecure")
        @Nullable
        SideIpSecure sideIpSecure;
        @SerializedName("flavor")
        public String flavor;
        @SerializedName("joinLines")
        @Nullable
        public Boolean joinLines;
        @SerializedName("joinLineInitSize")
        @Nullable
        public Integer joinLineInitSize;
        @SerializedName("joinLineInitRetrySize")
        @Nullable
        public Integer joinLineInitRetrySize;
        @SerializedName("joinLineRealtimeSize")
        @Nullable
        public Integer joinLineRealtimeSize;
        @SerializedName("joinLineRealtimeRetrySize")
        @Nullable
        public Integer joinLineRealtimeRetrySize;
        @SerializedName("sniffing")
        @Nullable
        public SniffingConfig sniffing;
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
    }

    private static class SideIpSecure {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("overwriteDefault")
        public boolean overwriteDefault;
        @SerializedName("secureHost")
        public String secureHost;
    }

    private static class RewardsFallback {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("earn2hAdMode")
        @Nullable
        public Integer earn2hAdMode;
        @SerializedName("earn1hAdMode")
        @Nullable
        public Integer earn1hAdMode;
        @SerializedName("earnConnAdMode")
        @Nullable
        public Integer earnConnAdMode;
    }

    public static class PlatformsConfig {
        @SerializedName("android")
        @Nullable
        public PlatformConfig android;
    }

    public static class PlatformConfig {
        @SerializedName("hostsPreset")
        @Nullable
        public Map<String, String[]> hostsPreset;
        @SerializedName("backupDomains")
        @Nullable
        public String[] backupDomains;
        @SerializedName("backupDomainsV2")
        @Nullable
        public String[] backupDomainsV2;
        @SerializedName("qualityReportList")
        @Nullable
        public String[] qualityReportList;
        @SerializedName("racingScenes")
        @Nullable
        public Map<String, RacingScene> racingScenes;
        @SerializedName("psRDns")
        @Nullable
        public PsRDnsConfig psRDns;
    }

    public static class PsRDnsConfig {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("src")
        @Nullable
        public String src;
        @SerializedName("next")
        @Nullable
        public String next;
    }

    public static class RacingScene {
        @SerializedName("prioritiesBase")
        @Nullable
        public String prioritiesBase;
        @SerializedName("priorities")
        @Nullable
        public Map<String, Integer> priorities;
    }

    public static class SniffingConfig {
        @SerializedName("android")
        @Nullable
        public SniffingSettings android;
    }

    public static class SniffingSettings {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("stopCount")
        @Nullable
        public Integer stopCount;
        @SerializedName("stopSeconds")
        @Nullable
        public Integer stopSeconds;
        @SerializedName("threads")
        @Nullable
        public Integer threads;
        @SerializedName("ignoredHosts")
        @Nullable
        public String[] ignoredHosts;

        public SniffingSettings() {
        }

        public SniffingSettings(@Nullable final Boolean enabled, @Nullable final Integer stopCount, @Nullable final Integer stopSeconds, @Nullable final Integer threads, @Nullable final String[] ignoredHosts) {
            this.enabled = enabled;
            this.stopCount = stopCount;
            this.stopSeconds = stopSeconds;
            this.threads = threads;
            this.ignoredHosts = ignoredHosts;
        }
    }

    public static class DomainIpSet {
        @SerializedName("domains")
        public String[] domains;
        @SerializedName("ips")
        public String[] ips;

        public static final DomainIpSet EMPTY = new DomainIpSet();
    }

    private static class PatchAppDefault {
        @SerializedName("data")
        @Nullable
        public String data;
        @SerializedName("versionMin")
        @Nullable
        public Integer versionMin;
        @SerializedName("versionMax")
        @Nullable
        public Integer versionMax;
    }

    protected static class AdConfig2 {
        @SerializedName("rewardsFallback")
        @Nullable
        public RewardsFallback rewardsFallback;
        @SerializedName("rewardsInterTimeoutSec")
        @Nullable
        public Integer rewardsInterTimeoutSec;
        @SerializedName("rewardsVideoTimeoutSec")
        @Nullable
        public Integer rewardsVideoTimeoutSec;
        @SerializedName("connRewardsTimeoutSec")
        @Nullable
        public Integer connRewardsTimeoutSec;
        @SerializedName("attributionTimeoutSec")
        @Nullable
        public Integer attributionTimeoutSec;
        @SerializedName("patchAppDefaults")
        @Nullable
        public List<PatchAppDefault> patchAppDefaults;
        @SerializedName("flavor")
        @Nullable
        public String flavor;
    }

    protected static class PushConfig {
        @SerializedName("pushData")
        @Nullable
        public PushData pushData;
    }

    public static class PushData {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("body")
        public String body;
        @SerializedName("bodyHtml")
        public String bodyHtml;
        @SerializedName("actionText")
        public String actionText;
        @SerializedName("actionUri")
        public String actionUri;
        @SerializedName("cancelText")
        public String cancelText;
        @SerializedName("cancelUri")
        public String cancelUri;
        @SerializedName("activeTimeMs")
        public long activeTimeMs;
        @SerializedName("deadlineTimeMs")
        public long deadlineTimeMs;
        @SerializedName("minIntervalMs")
        public long minIntervalMs;
        @SerializedName("maxDisplay")
        public int maxDisplay;
        @SerializedName("completeCount")
        public int completeCount;
        @SerializedName("excludeChannels")
        public Set<String> excludeChannels;
        @SerializedName("excludeUserTypes")
        public Set<Integer> excludeUserTypes;
        @SerializedName("extendTimesIds")
        public Set<String> extendTimesIds;
    }

    protected static class ProfileRulesConfig {
        @SerializedName("f")
        @Nullable
        public String flavor;
        @SerializedName("fd")
        public boolean forceDownload;
        @SerializedName("rs")
        @Nullable
        public Map<String, ScenePolicy> rules;
    }

    public static class ScenePolicy implements ConfigSource {
        @SerializedName("r")
        @Nullable
        public List<String> rules;
        @JsonAdapter(PayloadDeserializer.class)
        @SerializedName("d")
        @Nullable
        public Map<String, ConfigSource.Payload> payloads;
        @JsonAdapter(TypedPayloadDeserializer.class)
        @SerializedName("rp")
        @Nullable
        public Map<String, ConfigSource.TypedPayload> rulePayloads;
        @SerializedName("dp")
        @Nullable
        public Map<String, String> defaults;
        /**
         * Transient, so JSON never sets it. It is filled from ProfileRulesConfig.flavor in
         * getProfileRule.
         */
        private transient String defaultType;

        @Nullable
        @Override
        public Map<String, String> getSettings() {
            return defaults;
        }

        @NonNull
        @Override
        public String getName() {
            return defaultType == null ? "" : defaultType;
        }

        @Nullable
        @Override
        public Map<String, ConfigSource.Payload> getPayloads() {
            return payloads;
        }

        @Nullable
        @Override
        public List<String> getFlags() {
            return rules;
        }

        @Nullable
        @Override
        public Map<String, ConfigSource.TypedPayload> getTypedPayloads() {
            return rulePayloads;
        }
    }

    private static class ListPayload implements ConfigSource.Payload {
        private final List<String> payload;

        @Override
        public List<String> getPayload() {
            return payload;
        }

        private ListPayload(List<String> payload) {
            this.payload = payload;
        }
    }

    /**
     * Flattens {strategy: {ruleKey: list or scalar}} into ruleKey → (strategy, list). A rule key
     * under a later strategy overwrites an earlier one: {"s1":{"k":["x"]},"s2":{"k":"y"}} gives k
     * → (s2, [y]). Strategy values that are not objects are skipped, and a non-object root gives
     * null.
     */
    private static class TypedPayloadDeserializer implements JsonDeserializer<Map<String, ConfigSource.TypedPayload>> {
        /**
         * Non-primitive array elements, including nulls, are dropped. Any other non-array,
         * non-primitive value gives an empty list.
         */
        private List<String> toStringList(final JsonElement element) {
            final List<String> payload = new ArrayList<>();
            if (element.isJsonArray()) {
                for (JsonElement e : element.getAsJsonArray()) {
                    if (e.isJsonPrimitive()) {
                        payload.add(e.getAsString());
                    }
                }
            } else if (element.isJsonPrimitive()) {
                payload.add(element.getAsString());
            }
            return payload;
        }

        @Override
        public Map<String, ConfigSource.TypedPayload> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (!json.isJsonObject()) {
                return null;
            }
            final JsonObject rootObj = json.getAsJsonObject();
            final Map<String, ConfigSource.TypedPayload> rulePayloads = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : rootObj.entrySet()) {
                final String strategy = entry.getKey();
                final JsonElement dnsLevelElem = entry.getValue();

                if (!dnsLevelElem.isJsonObject()) {
                    continue;
                }

                final JsonObject dnsLevelObj = dnsLevelElem.getAsJsonObject();
                for (Map.Entry<String, JsonElement> dnsLevelEntry : dnsLevelObj.entrySet()) {
                    final String ruleKey = dnsLevelEntry.getKey();
                    final List<String> payload = toStringList(dnsLevelEntry.getValue());
                    rulePayloads.put(ruleKey, new TypedListPayload(strategy, payload));
                }
            }
            return rulePayloads;
        }
    }

    private static class TypedListPayload extends ListPayload implements ConfigSource.TypedPayload {
        private final String type;

        @Override
        public String getType() {
            return type;
        }

        private TypedListPayload(String type, List<String> payload) {
            super(payload);
            this.type = type;
        }
    }

    /**
     * Reads {ruleKey: list or scalar}. Objects and JSON null give an empty list, and a non-object
     * root gives null.
     */
    private static class PayloadDeserializer implements JsonDeserializer<Map<String, ConfigSource.Payload>> {
        private List<String> toStringList(JsonElement element) {
            final List<String> payload = new ArrayList<>();
            if (element.isJsonArray()) {
                for (JsonElement e : element.getAsJsonArray()) {
                    if (e.isJsonPrimitive()) {
                        payload.add(e.getAsString());
                    }
                }
            } else if (element.isJsonPrimitive()) {
                payload.add(element.getAsString());
            }
            return payload;
        }

        @Override
        public Map<String, ConfigSource.Payload> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (!json.isJsonObject()) return null;
            final JsonObject obj = json.getAsJsonObject();
            final Map<String, ConfigSource.Payload> mapPayloads = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                final String ruleKey = entry.getKey();
                final List<String> payloads = toStringList(entry.getValue());
                mapPayloads.put(ruleKey, new ListPayload(payloads));
            }
            return mapPayloads;
        }
    }

    public static class EstablishingConfig {
        @SerializedName("preObtain")
        @Nullable
        public PreObtainConfig preObtain;
        @SerializedName("betaData")
        @Nullable
        public BetaData betaData;
        @SerializedName("mwData")
        @Nullable
        public MwData mwData;
        @SerializedName("onConfig")
        @Nullable
        public TrojanSniConfig onConfig;
        @SerializedName("manuallyLineMode")
        @Nullable
        public Integer manuallyLineMode;
    }

    public static class TrojanSniConfig {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("trojanSni")
        @Nullable
        public Map<String, Set<String>> trojanSni;
    }

    public static class PreObtainConfig {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("pr")
        @Nullable
        public Map<String, Map<String, String>> pr;
        @SerializedName("mws")
        @Nullable
        public List<String> mws;
    }

    public static class BetaData {
        @SerializedName("id")
        public String id;
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("mode")
        public int mode;
        @JsonAdapter(SecureStringAdapter.class)
        @SerializedName("config")
        public String config;
        @SerializedName("secure")
        public String secure;
        @SerializedName("activeTimeMs")
        public long activeTimeMs;
        @SerializedName("deadlineTimeMs")
        public long deadlineTimeMs;
        @SerializedName("regionName")
        public String regionName;
        @SerializedName("regionIcon")
        public String regionIcon;
        @SerializedName("excludeUserTypes")
        public Set<Integer> excludeUserTypes;
    }

    public static class MwData {
        @SerializedName("id")
        public String id;
        @SerializedName("enabled")
        public boolean enabled;
        @JsonAdapter(SecureStringAdapter.class)
        @SerializedName("config")
        public String config;
        @SerializedName("secure")
        public String secure;
    }

    public static class SceneConfig {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("base")
        public String base;
        @SerializedName("proto")
        public String proto;
        @SerializedName("core")
        public String core;
        @SerializedName("coverSources")
        public Set<String> coverSources;
        @SerializedName("coverProtocols")
        public Set<String> coverProtocols;
        @SerializedName("serverRegions")
        public Set<Integer> serverRegions;
        @SerializedName("serverOnAll")
        public boolean serverOnAll;

        /**
         * Empty means auto. Other strings go to fromValue.
         */
        @NonNull
        public ConnectInfo.Proto toProto() {
            if (TextUtils.isEmpty(proto)) {
                return ConnectInfo.Proto.auto;
            }
            return ConnectInfo.Proto.fromValue(proto);
        }
    }

    protected static class RootConfig {
        @SerializedName("version")
        public int version;
        @SerializedName("protoScenes")
        @Nullable
        public Map<String, SceneConfig> scenes;
        @SerializedName("establishing")
        @Nullable
        public EstablishingConfig establishing;
    }

    @Nullable
    public String getSharedActionInfoUrl() {
        return "https://downloads.example/download/publish/shared_app_action.info";
    }

    /**
     * Returns the push only when it is enabled, the time is within the inclusive active–deadline
     * window, and neither the channel nor the user type is excluded.
     */
    @Nullable
    public PushData getActivePushData() {
        final PushConfig config = getInstanceOf(PushConfig.class);
        final PushData pushData = config == null ? null : config.pushData;
        if (pushData == null || !pushData.enabled) {
            return null;
        } else {
            final long current = ServerTimeUtils.getTimeErrorRange();
            if (current < pushData.activeTimeMs || current > pushData.deadlineTimeMs) {
                return null;
            }
            if (pushData.excludeChannels != null && !pushData.excludeChannels.isEmpty() &&
                    pushData.excludeChannels.contains(AppUtils.getChannel())) {
                return null;
            }
            if (pushData.excludeUserTypes != null && !pushData.excludeUserTypes.isEmpty() &&
                    pushData.excludeUserTypes.contains(computeUserType())) {
                return null;
            }
            return pushData;
        }
    }

    @Nullable
    public SniffingSettings getSniffingSettings() {
        final HostConfig hostConfig = getHostConfig();
        final SniffingConfig sniffing = hostConfig == null ? null : hostConfig.sniffing;
        final SniffingSettings configs = sniffing == null ? null : sniffing.android;
        return (configs == null || configs.enabled == null || !configs.enabled) ?
                null : configs;
    }

    /**
     * Returns -1 when sniffing is off or the count is unset.
     */
    public int getStopCount() {
        final SniffingSettings config = getSniffingSettings();
        return config == null || config.stopCount == null ? -1 : config.stopCount;
    }

    @NonNull
    public String getFlavor() {
        final HostConfig config = getHostConfig();
        return config == null || config.flavor == null ? "" : config.flavor;
    }

    @NonNull
    public String[] getHostsOfType(final int type) {
        return getHostsForType(getActiveHostConfig(), type);
    }

    /**
     * Explicit joinLines=false forces 0. Otherwise an unset size defaults to 50, with the same
     * rule in the three getters below using 10, 30 and 10.
     */
    public int getJoinLineInitRetrySize() {
        final HostConfig config = getHostConfig();
        if (isJoinLinesDisabled(config)) {
            return 0;
        }
        return config == null || config.joinLineInitRetrySize == null ? 50 : config.joinLineInitRetrySize;
    }

    public int getJoinLineInitSize() {
        final HostConfig config = getHostConfig();
        if (isJoinLinesDisabled(config)) {
            return 0;
        }
        return config == null || config.joinLineInitSize == null ? 10 : config.joinLineInitSize;
    }

    public int getJoinLineRealtimeRetrySize() {
        final HostConfig config = getHostConfig();
        if (isJoinLinesDisabled(config)) {
            return 0;
        }
        return config == null || config.joinLineRealtimeRetrySize == null ? 30 : config.joinLineRealtimeRetrySize;
    }

    public int getJoinLineRealtimeSize() {
        final HostConfig config = getHostConfig();
        if (isJoinLinesDisabled(config)) {
            return 0;
        }
        return config == null || config.joinLineRealtimeSize == null ? 10 : config.joinLineRealtimeSize;
    }

    public int getProtocolVersion() {
        return 6;
    }

    /**
     * Returns "" when nothing is cached and null when prefs cannot be read.
     */
    protected String loadCachedValue(String key) {
        try {
            return (String) PrefsUtils.get(key, "");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns -1 when the root or establishing section or the value is missing.
     */
    public int getManuallyLineMode() {
        final EstablishingConfig config = getInstanceOf(RootConfig.class) == null ? null : getInstanceOf(RootConfig.class).establishing;
        return config == null || config.manuallyLineMode == null ? -1 : config.manuallyLineMode;
    }

    /**
     * Cached values from prefs are applied synchronously, so getters work before any network
     * fetch. initialized is set only after that. The first full fetch is posted 3 seconds later.
     */
    public void init(final Application app) {
        final FirebaseRemoteConfig config = getRemoteConfig();
        if (config != null) {
            final FirebaseRemoteConfigSettings set = new FirebaseRemoteConfigSettings.Builder()
                    .setFetchTimeoutInSeconds(60)
                    .setMinimumFetchIntervalInSeconds(TimeUnit.MINUTES.toSeconds(10L))
                    .build();
            config.setConfigSettingsAsync(set);
            // On a realtime update, the listener activates and then re-applies every key.
            config.addOnConfigUpdateListener(new ActivateOnUpdateListener(task -> onUpdateComplete(task)));
        }

        for (String key : configKeys) {
            applyRemoteValue(null, key);
        }
        initialized = true;
        shortCache.reset();
        longCache.reset();
        TaskPoster.postToPosterDelayed(this::tryStartFetch, TimeUnit.SECONDS.toMillis(3L));
    }

    /**
     * A policy without an "r" list gives null even if it has payloads. The flavor is copied into
     * the shared policy object on each call.
     */
    @Nullable
    public ConfigSource getProfileRule(final String ruleName) {
        final ProfileRulesConfig config = getInstanceOf(ProfileRulesConfig.class);
        if (config == null) {
            return null;
        }
        final Map<String, ScenePolicy> rules = config.rules;
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        final ScenePolicy policy = rules.get(ruleName);
        if (policy == null || policy.rules == null) {
            return null;
        }
        policy.defaultType = config.flavor;
        return policy;
    }

    public boolean shouldForceDownload() {
        final ProfileRulesConfig config = getInstanceOf(ProfileRulesConfig.class);
        return config != null && config.forceDownload;
    }

    /**
     * Picks scenes from the API data or from Firebase. When both exist, the API data wins only if
     * its version is strictly newer. For example, Firebase version 5 and API version 6 give "api",
     * while 6 and 6 give "firebase". A base link is followed one level only. A missing base falls
     * back to the scene itself, and a disabled base yields null.
     */
    @Nullable
    public Pair<String, SceneConfig> getSceneEntry(final String scene) {
        AppConfigManager.getInstance().getAppInfo();

        final String source;
        final Map<String, SceneConfig> configs;
        final RootConfig config = getInstanceOf(RootConfig.class);
        final Map<String, SceneConfig> apiScenes = scenes;
        final Integer version = configVersion;
        if (config != null && version != null) {
            if (config.version < version) {
                configs = apiScenes;
            } else {
                configs = config.scenes;
            }
            source = config.version < version ? "api" : "firebase";
        } else if (config != null) {
            configs = config.scenes;
            source = "firebase";
        } else if (version != null) {
            configs = apiScenes;
            source = "api";
        } else {
            return null;
        }
        if (configs == null) {
            return null;
        }
        final SceneConfig sceneConfig = configs.get(scene);
        if (sceneConfig == null) {
            return null;
        } else if (!sceneConfig.enabled) {
            return null;
        } else if (!TextUtils.isEmpty(sceneConfig.base)) {
            final SceneConfig baseConfig = configs.get(sceneConfig.base);
            if (baseConfig == null) {
                return new Pair<>(source, sceneConfig);
            } else if (!baseConfig.enabled) {
                return null;
            } else {
                return new Pair<>(source, baseConfig);
            }
        } else {
            return new Pair<>(source, sceneConfig);
        }
    }

    /**
     * Requires the scene to be listed in preObtain.mws and mwData.config to be non-empty. Neither
     * enabled flag is read here.
     */
    public boolean isMwScene(final String scene) {
        final RootConfig config = getInstanceOf(RootConfig.class);
        if (config == null || config.establishing == null ||
                config.establishing.preObtain == null) {
            return false;
        }
        final PreObtainConfig preObtainConfig = config.establishing.preObtain;
        final List<String> mws = preObtainConfig.mws;
        if (mws == null || mws.isEmpty() || !preObtainConfig.mws.contains(scene)) {
            return false;
        }
        final MwData mwData = config.establishing.mwData;
        return mwData != null && !TextUtils.isEmpty(mwData.config);
    }

    @NonNull
    public String[] getQualityReportList() {
        final HostConfig config = getActiveHostConfig();
        final PlatformsConfig platforms = config == null ? null : config.platforms;
        final PlatformConfig android = platforms == null ? null : platforms.android;
        final String[] r = android == null ? null : android.qualityReportList;
        return r == null ? new String[0] : r;
    }

    /**
     * Looks up by server group first, then by protocol group. A non-empty base replaces the
     * scene's own priorities entirely, with no merging. For example, scene {a=1} with base {b=2}
     * returns {b=2}.
     */
    @NonNull
    public Map<String, Integer> getRacingPriorities(final String groupOfServer,
                                                    final String groupOfProtocol) {
        final HostConfig config = getActiveHostConfig();
        final PlatformsConfig platforms = config == null ? null : config.platforms;
        final PlatformConfig android = platforms == null ? null : platforms.android;
        final Map<String, RacingScene> configs = android == null ? null : android.racingScenes;
        if (configs == null) {
            return Collections.emptyMap();
        }
        RacingScene scene = configs.get(groupOfServer);
        if (scene == null && !TextUtils.isEmpty(groupOfProtocol)) {
            scene = configs.get(groupOfProtocol);
        }
        if (scene == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> result = scene.priorities;
        final String base = scene.prioritiesBase;
        if (base != null) {
            RacingScene baseScene = configs.get(base);
            if (baseScene != null && baseScene.priorities != null && !baseScene.priorities.isEmpty()) {
                result = baseScene.priorities;
            }
        }
        return result == null ? Collections.emptyMap() : result;
    }

    @Nullable
    public String getMwConfig(final int preObtain, final int currentLineId, final String name) {
        final RootConfig config = getInstanceOf(RootConfig.class);
        final EstablishingConfig establishing = config == null ? null : config.establishing;
        final PreObtainConfig preObtainConfig = establishing == null ? null : establishing.preObtain;
        final Map<String, Map<String, String>> pr = (preObtainConfig == null || !preObtainConfig.enabled) ? null : preObtainConfig.pr;
        if (pr == null || pr.isEmpty()) {
            return null;
        }
        final String key = preObtain + "_" + currentLineId;
        final Map<String, String> values = pr.get(key);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.get(name);
    }

    /**
     * The value has the form "lines_ms", so "3_1500" gives (3, 1500). A missing second part or a
     * non-number is reported and gives null.
     */
    @Nullable
    public Pair<Integer, Integer> getMwIntercept(final int preObtain, final int currentLineId, final String name) {
        final RootConfig config = getInstanceOf(RootConfig.class);
        final EstablishingConfig establishing = config == null ? null : config.establishing;
        final PreObtainConfig preObtainConfig = establishing == null ? null : establishing.preObtain;
        final Map<String, Map<String, String>> pr = (preObtainConfig == null || !preObtainConfig.enabled) ? null : preObtainConfig.pr;
        if (pr == null || pr.isEmpty()) {
            return null;
        }
        final String key = preObtain + "_" + currentLineId;
        final Map<String, String> values = pr.get(key);
        if (values == null || values.isEmpty()) {
            return null;
        }
        final String value = values.get(String.valueOf(name));
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        final String[] parts = value.trim().split("_");
        try {
            final int lines = Integer.parseInt(parts[0].trim());
            final int milliseconds = Integer.parseInt(parts[1].trim());
            return new Pair<>(lines, milliseconds);
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
            return null;
        }
    }

    /**
     * An exact string match in a group wins first. Subnet matching is tried only for IPv4
     * literals. Groups are checked in map iteration order, and the first hit is returned.
     */
    @Nullable
    public String findTrojanSniGroup(final String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        final RootConfig config = getInstanceOf(RootConfig.class);
        final EstablishingConfig establishing = config == null ? null : config.establishing;
        final TrojanSniConfig trojanSni = establishing == null ? null : establishing.onConfig;
        if (trojanSni == null || !trojanSni.enabled) {
            return null;
        }
        final Map<String, Set<String>> configs = trojanSni.trojanSni;
        if (configs == null || configs.isEmpty()) {
            return null;
        }
        final InetAddress ia;
        if (IpUtils.isValidIpv4(address)) {
            InetAddress temp;
            try {
                temp = InetAddress.getByName(address);
            } catch (UnknownHostException e) {
                RxErrorUtils.ignoreErrorSilently(e);
                temp = null;
            }
            ia = temp;
        } else {
            ia = null;
        }
        for (Map.Entry<String, Set<String>> entry : configs.entrySet()) {
            final Set<String> value = entry.getValue();
            if (value.contains(address)) {
                return entry.getKey();
            } else if (ia != null && matchesSubnet(value, ia)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Does nothing until init has applied cached values. A refetch happens when no fetch has
     * activated yet and the 3-minute window has passed, or whenever the 10-minute window has
     * passed.
     */
    public void refreshIfNeeded() {
        if (!initialized) {
            synchronized (ApiConfigManager.class) {
                if (!initialized) {
                    return;
                }
            }
        }
        if ((!fetchDone && shortCache.isExpired()) || longCache.isExpired()) {
            final CancellationSignal signal = new CancellationSignal();
            swapCancelSignal(signal);
            fetchRemoteDefault(signal);
        }
    }

    /**
     * fetchDone is set only when Firebase is available. Every key is re-applied, but only changed
     * values are parsed. Clearing the signal cancels it, which stops any pending retries.
     */
    protected void onFetchActivated(final CancellationSignal cancel,
                                    final Map<String, String> changeSignals) {
        final FirebaseRemoteConfig config = getRemoteConfig();
        if (config != null) {
            fetchDone = true;
            for (String key : configKeys) {
                applyRemoteValue(config, key);
            }
        }
        swapCancelSignal(null);
    }

    protected void onConfigApplied(final String key, final String newConfig, final boolean force) {
    }

    protected void onSignalsCollected(final Map<String, String> signals) {
    }

    public void maybeRefresh() {
        // Forces when the last fetch time reported by Firebase is more than 3 minutes old.
        final FirebaseRemoteConfig config = getRemoteConfig();
        final boolean force = config == null ? false :
                (System.currentTimeMillis() - config.getInfo().getFetchTimeMillis() > TimeUnit.MINUTES.toMillis(3));
        fetchConfig(force);
    }

    /**
     * Only the first call ever takes the full refresh path. Later calls fetch only when signals
     * changed or force is set, and then only if the pushed signals differ from those of the last
     * activated fetch. A forced call with matching signals does not fetch.
     */
    public void fetchConfig(boolean force) {
        if (tryStartFetch()) {
            return;
        }
        if (refreshRemoteValues() || force) {
            if (hasRemoteChanges()) {
                final CancellationSignal signal = new CancellationSignal();
                swapCancelSignal(signal);
                fetchRemoteWithCache(signal, force);
            }
        }
    }

    /**
     * Firebase returns "" for a key it does not hold. The value is cached so the next start's init
     * can apply it offline. Returns null on failure.
     */
    protected String fetchValue(FirebaseRemoteConfig config, String key) {
        try {
            final String newConfig = config.getString(key);
            cacheValue(key, newConfig);
            return newConfig;
        } catch (Throwable throwable) {
            return null;
        }
    }

    @Nullable
    public String getAdFlavor() {
        final AdConfig2 config = getInstanceOf(AdConfig2.class);
        return config == null ? null : config.flavor;
    }

    public int getAttributionTimeout() {
        final AdConfig2 config = getInstanceOf(AdConfig2.class);
        return config == null || config.attributionTimeoutSec == null ? 8   // default value 8s
                : config.attributionTimeoutSec;
    }

    @NonNull
    public List<String> getBlockedTestLineIps() {
        final HostConfig config = getActiveHostConfig();
        final List<String> result = config == null ? null : config.blockedTestLineIps;
        return result == null ? Collections.emptyList() : result;
    }

    /**
     * Both values are cleared first, so empty or unparsable protoScenes leaves no API scenes. The
     * version is stored only together with parsed scenes.
     */
    public void applyAppInfo(final AppInfo appInfo) {
        scenes = null;
        configVersion = null;
        if (TextUtils.isEmpty(appInfo.protoScenes)) {
            return;
        }
        try {
            Map<String, SceneConfig> configs = JsonUtils.fromJsonType(appInfo.protoScenes,
                    new TypeToken<Map<String, SceneConfig>>() {
                    }.getType());
            configVersion = appInfo.remoteConfigVersion;
            scenes = configs;
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    /**
     * Profile id 1001 selects the mw data. Any other id selects the beta data.
     */
    @Nullable
    public Pair<String, Pair<String, String>> resolveRegion(final int profileId, final int regionId,
                                                            final AtomicReference<String> cause) throws Exception {
        if (profileId == 1001) {
            return resolveMwRegion(regionId, cause);
        } else {
            return resolveBetaRegion(regionId, cause);
        }
    }

    private static final class ActivateOnUpdateListener implements ConfigUpdateListener {
        @NonNull
        private final OnCompleteListener<Boolean> completeListener;

        @Override
        public void onUpdate(@NonNull final ConfigUpdate update) {
            final FirebaseRemoteConfig config = getRemoteConfig();
            if (config != null) {
                config.activate().addOnCompleteListener(completeListener);
            }
        }

        @Override
        public void onError(@NonNull final FirebaseRemoteConfigException ignored) {
        }

        private ActivateOnUpdateListener(@NonNull final OnCompleteListener<Boolean> onUpdateActive) {
            this.completeListener = onUpdateActive;
        }
    }
}
