/*
 * Loads five JSON-valued keys from Firebase Remote Config, keeps each raw string in LocalStore,
 * parses it into typed objects mapped by Gson annotations, and pushes the parsed settings into
 * AppConfigHolder, HostOwner, TikHttp and LineRepository. At startup init replays the locally
 * cached strings; a delayed first fetch then sends custom signals (region, OS version, campaign),
 * and later fetches come from throttled refresh checks, signal changes or real-time update events.
 * Successful fetches and real-time updates end in onConfigUpdated, which rereads every key, skips
 * strings equal to the last one processed and dispatches the rest to per-type handlers. A static
 * CancellationSignal lets a newer fetch stop the retries of an older one, and lockSignals guards
 * the two signal maps that decide whether a refetch is needed. Public getters read the latest
 * parsed objects from a class-keyed map and fall back to fixed defaults when fields are missing.
 */
package com.melnovio.common.api;

import android.app.Application;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.LocalStore;
import com.tordevio.core.util.TimeUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallationsException;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.melnovio.common.api.ConfigUpdateListener;
import com.google.firebase.remoteconfig.CustomSignals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigServerException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.analytics.Analytics;
import com.melnovio.common.analytics.Session;
import com.melnovio.common.analytics.UtmUtils;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.host.HostOwner;
import com.melnovio.common.app.AppConfigHolder;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.IpUtils;
import com.melnovio.common.line.LineRepository;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.ConfigJsonAdapter;
import com.melnovio.common.utils.ErrorLogger;
import com.melnovio.common.utils.IntervalThrottle;
import com.melnovio.common.utils.SubnetMatcher;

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

import executor.AsyncExecutor;

public class TikRemoteConfig {
    /**
     * Remote keys read from Firebase and mirrored in LocalStore under the same names; the
     * constructor binds each one to the class its JSON is parsed into.
     */
    private static final String KEY_APP_CONFIG = "tik_static_data";
    private static final String KEY_EVALUATING = "tik_eval_network";
    private static final String KEY_AD_PREFERENCE = "tik_ad_preference";
    private static final String KEY_PUSH_DATA = "tik_push_data";
    private static final String KEY_RULES_REGEX = "tik_profile_rules";

    /**
     * Fetch settings: a 60 s network timeout and a 600 s minimum fetch interval are applied in
     * init, the 30 s expiry is used only by forced refreshes, and FETCH_RETRY = 2 allows up to
     * three attempts per fetch.
     */
    private final static int FETCH_CONN_TIMEOUT_SEC = 60;
    private final static long FETCH_CACHE_EXPIRATION_SECONDS = TimeUnit.MINUTES.toSeconds(10);
    private final static long FETCH_CACHE_SWITCH_EXPIRATION_SECONDS = 30;
    private final static int FETCH_RETRY = 2;

    /**
     * Throttles read by checkRefresh: the 3-minute one only matters until a remote config has been
     * processed (configOnce), the 10-minute one applies at any time; both are restarted in init
     * and after the default fetch.
     */
    private final static long CHECK_LOAD_INTERVAL_MS = TimeUnit.MINUTES.toMillis(3);
    private final static long CHECK_REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);
    private final IntervalThrottle checkLoadInterval = new IntervalThrottle(CHECK_LOAD_INTERVAL_MS);
    private final IntervalThrottle refreshInterval = new IntervalThrottle(CHECK_REFRESH_INTERVAL_MS);

    /**
     * Proto scene preferences and their version supplied by the app's own API through
     * patchFromApiData; getProtoPreferForScene weighs them against the Firebase StaticData
     * version.
     */
    private volatile Map<String, VcPrefer> apiVcScenes;
    private volatile Integer apiRcVersion;

    /**
     * Cancellation handle of the fetch currently registered, shared across the process; replacing
     * it cancels the remaining retries of the previous fetch.
     */
    private static volatile CancellationSignal signal;
    private static volatile TikRemoteConfig singleton;
    /**
     * init turns true once cached values have been replayed; configOnce turns true once a set of
     * Firebase values has been processed.
     */
    private static volatile boolean init;
    private static volatile boolean configOnce;

    /**
     * Cache for the subnet checks of getTrojanSni: parsed matchers keyed by their text, and texts
     * that failed to parse. Both are only touched under subnetLocker and are replaced with empty
     * collections whenever StaticData is dispatched.
     */
    private volatile Set<String> notSubnets = new HashSet<>();
    private volatile Map<String, SubnetMatcher> subnetMatchers = new HashMap<>();
    private final Object subnetLocker = new Object();

    /**
     * Remote keys in constructor order, so every replay handles StaticData first, then
     * EvalNetwork, AdPreference, PushMsgConfig and RulesConfig.
     */
    private final String[] paramKeys;
    /**
     * Latest successfully parsed object per config class; being a ConcurrentHashMap it cannot hold
     * null, so getters keep seeing the previous object until a new value parses.
     */
    private final Map<Class<?>, Object> configs = new ConcurrentHashMap<>();
    /**
     * Last raw string processed per key, guarded by its own monitor, used to skip repeated
     * dispatch of unchanged values.
     */
    private final Map<String, String> processed = new HashMap<>();
    private final Object lockSignals = new Object();

    /**
     * fetchSignals holds the custom signals last pushed to Firebase; activeSignals holds those
     * carried by the last successful fetch. Both are guarded by lockSignals, and a difference
     * between them is what lets checkSignalChanges start a refetch.
     */
    private final Map<String, String> fetchSignals = new HashMap<>();
    private final Map<String, String> activeSignals = new HashMap<>();
    /**
     * Flips to true once, on the first checkIfNotFetchDefault call, whether that comes from the
     * delayed task in init or from checkSignalChanges, so the default fetch runs once per
     * instance.
     */
    private final AtomicBoolean setup = new AtomicBoolean(false);
    private final Map<String, Class<?>> paramKeyTypes = new LinkedHashMap<>();
    private volatile Field frcSharedPrefs;

    /**
     * Binds each remote key to its parse class; the LinkedHashMap fixes the order copied into
     * paramKeys and therefore the order of every replay loop.
     */
    protected TikRemoteConfig() {
        paramKeyTypes.put(KEY_APP_CONFIG, StaticData.class);
        paramKeyTypes.put(KEY_EVALUATING, EvalNetwork.class);
        paramKeyTypes.put(KEY_AD_PREFERENCE, AdPreference.class);
        paramKeyTypes.put(KEY_PUSH_DATA, PushMsgConfig.class);
        paramKeyTypes.put(KEY_RULES_REGEX, RulesConfig.class);

        paramKeys = paramKeyTypes.keySet().toArray(new String[0]);
    }

    /**
     * Lazily creates the shared instance with double-checked locking; the volatile field makes the
     * constructed object visible to threads that skip the lock.
     */
    public static TikRemoteConfig get() {
        if (singleton == null) {
            synchronized (LineRepository.class) {
                if (singleton == null) {
                    singleton = new TikRemoteConfig();
                }
            }
        }
        return singleton;
    }

    /**
     * checkRefresh does nothing until this has run. Firebase settings and the real-time listener
     * are set up only when Firebase is available, but cached strings are replayed either way, so
     * parsed objects exist before any network fetch.
     */
    public void init(Application app) {
        FirebaseRemoteConfig remoteConfig = getInstance();
        if (remoteConfig != null) {
            remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setFetchTimeoutInSeconds(FETCH_CONN_TIMEOUT_SEC).setMinimumFetchIntervalInSeconds(FETCH_CACHE_EXPIRATION_SECONDS).build());
            // A real-time update activates the new values and then reprocesses every key; the
            // lambda ignores the activation task, so reprocessing happens even if activation
            // failed.
            remoteConfig.addOnConfigUpdateListener(new ActivateOnUpdateListener(task -> {
                onConfigUpdated(null, null);
            }));
        }
        // With a null config each key comes from LocalStore, which yields an empty string when
        // nothing was cached; that empty string differs from the initial null in processed, so
        // each handler still runs once, with a null object.
        String[] keys = paramKeys;
        for (String key : keys) {
            safelyProcessConfigForKey(null, key);
        }
        init = true;

        checkLoadInterval.reset();
        refreshInterval.reset();

        // The first fetch is deferred by 3 s; if checkSignalChanges runs earlier it performs the
        // default fetch instead, and this task then does nothing because setup is already true.
        AsyncExecutor.schedule(this::checkIfNotFetchDefault, TimeUnit.SECONDS.toMillis(3));
    }

    /**
     * Both API fields are cleared first, so an empty or unparsable payload leaves no API scenes in
     * effect; the version is stored only after the JSON parses, and a null remoteConfigVersion
     * keeps the API source out of getProtoPreferForScene.
     */
    public void patchFromApiData(AppInfo info) {
        apiVcScenes = null;
        apiRcVersion = null;
        if (TextUtils.isEmpty(info.protoScenes)) {
            return;
        }
        try {
            Type type = new TypeToken<Map<String, VcPrefer>>() {
            }.getType();
            Map<String, VcPrefer> scenes = JsonUtils.fromJsonType(info.protoScenes, type);
            this.apiRcVersion = info.remoteConfigVersion;
            this.apiVcScenes = scenes;
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Periodic entry point that does nothing before init. The condition groups as (no Firebase
     * values processed yet AND 3-minute throttle due) OR 10-minute throttle due. A fetch started
     * here cancels any older one through the shared signal.
     */
    public void checkRefresh() {
        if (!init) {
            synchronized (TikRemoteConfig.class) {
                if (!init) {
                    return;
                }
            }
        }
        if (!configOnce && checkLoadInterval.isDue() || refreshInterval.isDue()) {
            CancellationSignal current = new CancellationSignal();
            cancelFetchAndSetSafely(current);
            fetchConfigs(current);
        }
    }

    public void checkSignalChanges() {
        FirebaseRemoteConfig remoteConfig = getInstance();
        // Asks for a forced short-cache refresh when the last successful Firebase fetch is more
        // than 3 minutes old; whether a fetch starts still depends on the signal comparison in the
        // overload below.
        boolean forceRefresh = remoteConfig != null && System.currentTimeMillis() - remoteConfig.getInfo().getFetchTimeMillis() > TimeUnit.MINUTES.toMillis(3);
        checkSignalChanges(forceRefresh);
    }

    /**
     * The first call anywhere runs the default fetch and returns. Later calls push current signals
     * to Firebase, and a fetch starts only when the signals changed or recommend is set, and
     * fetchSignals then differ from activeSignals. For example, recommend = true with unchanged
     * signals that match the last successful fetch starts nothing.
     */
    public void checkSignalChanges(boolean recommend) {
        if (checkIfNotFetchDefault()) {
            return;
        }
        boolean informative = applySignalChanges() || recommend;
        boolean changed = informative && isSignalsChangedFromActive();
        if (changed) {
            CancellationSignal current = new CancellationSignal();
            cancelFetchAndSetSafely(current);
            fetchConfigs(current, recommend);
        }
    }

    /**
     * Returns true only for the single call that wins the compareAndSet and runs fetchDefault.
     */
    private boolean checkIfNotFetchDefault() {
        boolean result = false;
        if (setup.compareAndSet(false, true)) {
            fetchDefault();
            result = true;
        }
        return result;
    }

    /**
     * Compares the signals last pushed with those of the last successful fetch: a size difference
     * counts as a change, while a null on one side against an empty string on the other counts as
     * equal.
     */
    private boolean isSignalsChangedFromActive() {
        synchronized (lockSignals) {
            if (activeSignals.size() != fetchSignals.size()) {
                return true;
            }
            for (Map.Entry<String, String> entry : fetchSignals.entrySet()) {
                String activeKey = entry.getKey();
                String activeValue = entry.getValue();
                String fetchValue = activeSignals.get(activeKey);
                if (!Objects.equals(fetchValue, activeValue)) {
                    if (activeValue == null && fetchValue.isEmpty()) {
                    } else if (fetchValue == null && activeValue.isEmpty()) {
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Initial fetch: takes the shared cancellation slot, records the current signals and sends
     * them to Firebase if they differ, fetches with the normal cache, then restarts both refresh
     * throttles.
     */
    private void fetchDefault() {
        CancellationSignal current = new CancellationSignal();
        cancelFetchAndSetSafely(current);
        applySignalChanges();
        fetchConfigs(current);
        checkLoadInterval.reset();
        refreshInterval.reset();
    }

    /**
     * Returns false without touching Firebase when Firebase is unavailable or nothing changed. On
     * a change it sends the whole signal set, calls the onCustomSignalsChanged hook and sets the
     * analytics user property sp to current_region.
     */
    private boolean applySignalChanges() {
        FirebaseRemoteConfig config = getInstance();
        if (config == null) {
            return false;
        }
        Map<String, String> before = collectSignals(config);
        CustomSignals.Builder builder = new CustomSignals.Builder();
        boolean changed = false;
        synchronized (lockSignals) {
            // The size check runs before the merge, so a map that gained or lost keys counts as
            // changed even if every shared value matches; a null value removes its key from
            // fetchSignals instead of storing null.
            changed |= before.size() != fetchSignals.size();
            for (Map.Entry<String, String> beforeEntry : before.entrySet()) {
                String fetchKey = beforeEntry.getKey();
                String fetchValue = beforeEntry.getValue();
                builder.put(beforeEntry.getKey(), beforeEntry.getValue());
                if (fetchValue != null) {
                    changed |= !Objects.equals(fetchSignals.put(fetchKey, fetchValue), fetchValue);
                } else {
                    changed |= fetchSignals.remove(fetchKey) != null;
                }
            }
            if (!changed) {
                return false;
            }
        }
        config.setCustomSignals(builder.build());
        onCustomSignalsChanged(before);
        Analytics.getInstance().setUserProperty("sp", before.get("current_region"));
        return true;
    }

    @NonNull
    private Map<String, String> collectSignals(@NonNull FirebaseRemoteConfig config) {
        // Builds the five custom signals; a missing region pair gives empty strings and an empty
        // UTM campaign falls back to the session default. Any error other than OutOfMemoryError is
        // logged and the partly filled map is returned, so a failure drops the keys not yet added.
        Map<String, String> current = new HashMap<>();
        try {
            String utmCampaign = UtmUtils.getCampaign();
            if (TextUtils.isEmpty(utmCampaign)) {
                utmCampaign = Session.get().getDefaultUtmCampaign();
            }
            Pair<String, String> regionPair = Analytics.getInstance().getRegionPair();
            current.put("region_source", regionPair == null ? "" : regionPair.first);
            current.put("current_region", regionPair == null ? "" : regionPair.second);
            current.put("register_region", Analytics.getInstance().getRegisterRegion("tu"));
            current.put("os_version", DeviceInfo.getOsVersion());
            current.put("utm_campaign", utmCampaign);
        } catch (OutOfMemoryError e) {
            ErrorLogger.log(e);
            throw e;
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return current;
    }

    /**
     * Swaps the shared signal under the class lock and cancels the replaced one outside it.
     * Passing null clears the slot and cancels whatever fetch is still registered; errors from
     * cancel are ignored.
     */
    private void cancelFetchAndSetSafely(CancellationSignal current) {
        CancellationSignal old;
        synchronized (TikRemoteConfig.class) {
            old = signal;
            signal = current;
        }
        if (old == null) {
            return;
        }
        try {
            old.cancel();
        } catch (Throwable ignore) {
        }
    }

    private void fetchConfigs(@NonNull CancellationSignal current) {
        fetchConfigs(current, false);
    }

    /**
     * Starts a fetch with FETCH_RETRY retries and a fresh list that gathers de-duplicated
     * exceptions across all attempts.
     */
    private void fetchConfigs(@NonNull CancellationSignal current, boolean forceRefresh) {
        ArrayList<Throwable> thrown = new ArrayList<>();
        fetchConfigs0(current, FETCH_RETRY, forceRefresh, thrown);
    }

    /**
     * One fetch attempt, stopping early when cancelled or when Firebase is unavailable. The signal
     * snapshot taken here becomes activeSignals if this attempt succeeds, so signals pushed while
     * the fetch runs still count as pending afterwards.
     */
    private void fetchConfigs0(@NonNull CancellationSignal current, int retry, boolean forceRefresh, List<Throwable> thrown) {
        if (current.isCanceled()) {
            return;
        }
        FirebaseRemoteConfig config = getInstance();
        if (config == null) {
            return;
        }
        Map<String, String> activeSignals;
        synchronized (lockSignals) {
            activeSignals = new HashMap<>(fetchSignals);
        }
        Task<Boolean> fetch;
        if (forceRefresh) {
            // shorter cache expiration, then activate the fetched values
            fetch = config.fetch(FETCH_CACHE_SWITCH_EXPIRATION_SECONDS).onSuccessTask(unused -> config.activate());
        } else {
            // The normal path obeys the 10-minute minimum fetch interval set in init, so a recent
            // fetch may be served from cache.
            fetch = config.fetchAndActivate();
        }
        // Failure classification: plain network or TLS errors only mark this attempt;
        // certificate-path, installation, server and throttling errors are collected; client
        // errors are judged by their cause; anything else is reported at once. Collection is
        // de-duplicated by class and message.
        fetch.addOnFailureListener(e -> {
            boolean conundrum = false;
            if (isHttpFailure(e)) {
                conundrum = true;
            } else if (e instanceof CertPathValidatorException
                    || e instanceof FirebaseInstallationsException
                    || e instanceof FirebaseRemoteConfigServerException
                    || e instanceof FirebaseRemoteConfigFetchThrottledException) {
                if (!isThrowableExist(thrown, e)) {
                    thrown.add(e);
                }
            } else if (e instanceof FirebaseRemoteConfigClientException) {
                if (e.getCause() != null && isHttpFailure(e.getCause())) {
                    conundrum = true;
                } else {
                    Throwable thr = e.getCause() == null ? e : e.getCause();
                    if (!isThrowableExist(thrown, thr)) {
                        thrown.add(thr);
                    }
                }
            } else {
                Analytics.getInstance().logException(e);
            }
            // Retries until the count reaches zero: 2, then 1, then 0 gives three attempts. Each
            // retry is a new task with its own listeners, and a cancelled signal ends the chain.
            if (retry > 0 && !current.isCanceled()) {
                fetchConfigs0(current, retry-1, forceRefresh, thrown);
            } else {
                // After the last attempt, collected exceptions are reported once per distinct
                // class and message; a network failure is reported only if the last attempt itself
                // was one, because conundrum is local to each attempt.
                if (!thrown.isEmpty()) {
                    Map<Class<?>, String> uniqueFilter = new HashMap<>();
                    for (Throwable ex : thrown) {
                        if (uniqueFilter.containsKey(ex.getClass())
                                && TextUtils.equals(uniqueFilter.get(ex.getClass()), ex.getMessage())) {
                            continue;
                        }
                        uniqueFilter.put(ex.getClass() , ex.getMessage());
                        try {
                            Analytics.getInstance().logException(ex);
                        } catch (Throwable th) {
                            ErrorLogger.log(th);
                        }
                    }
                }
                if (conundrum) {
                    Analytics.getInstance().logException(e);
                }
            }
        }).addOnCompleteListener(task -> {
            // This listener also runs on failure and then returns. Only a successful
            // fetch-and-activate stores the snapshot as activeSignals and reprocesses the keys;
            // the local activeSignals shadows the field, hence the this. prefix.
            boolean success = task.isSuccessful();
            if (!success) {
                return;
            }
            synchronized (lockSignals) {
                this.activeSignals.clear();
                this.activeSignals.putAll(activeSignals);
            }
            boolean varied = task.getResult();
            onConfigUpdated(current, activeSignals);
        });
    }

    /**
     * True when a gathered exception has the same class and message, with two null messages
     * counting as equal.
     */
    private boolean isThrowableExist(List<Throwable> thrown, Throwable e) {
        for (Throwable thr : thrown) {
            if (thr.getClass() == e.getClass() && TextUtils.equals(thr.getMessage(), e.getMessage())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static FirebaseRemoteConfig getInstance() {
        // Any throwable from getInstance is turned into null, and each caller in this class treats
        // null as no remote config.
        try {
            FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();
            return instance;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reprocesses every key from the activated Firebase values and sets configOnce, which ends the
     * 3-minute condition in checkRefresh; then clears the shared cancellation slot.
     */
    protected void onConfigUpdated(CancellationSignal cancellation, Map<String, String> customSignals) {
        FirebaseRemoteConfig config = getInstance();
        if (config != null) {
            configOnce = true;
            String[] keys = paramKeys;
            for (String key : keys) {
                safelyProcessConfigForKey(config, key);
            }
        }
        cancelFetchAndSetSafely(null);
    }

    /**
     * Hooks for subclasses; the string hook below is called for every key on every replay, before
     * unchanged values are filtered out.
     */
    protected void onCustomSignalsChanged(Map<String, String> signals) {
    }

    protected void onConfigStringChanged(String key, String config, boolean isRemote) {
    }

    /**
     * Stores current as the last processed value and returns true only when it differs from the
     * previous one; null equals null, but null and an empty string differ.
     */
    private boolean notEqualsAndSetForKey(String key, String current) {
        synchronized (processed) {
            String last = processed.get(key);
            boolean equals = TextUtils.equals(last, current);
            if (equals) {
                return false;
            }
            processed.put(key, current);
            return true;
        }
    }

    /**
     * Keys without a registered class are ignored.
     */
    private void applyConfigChanges(String key, String value) {
        if (key == null) {
            return;
        }
        Class<?> paramKey = paramKeyTypes.get(key);
        if (paramKey == null) {
            return;
        }
        safelyParseAndDispatchJsonConfig(value, paramKey);
    }

    /**
     * Null is saved as an empty string, which getLocalOrNull also returns for a missing entry.
     */
    private static void saveLocalSafely(String key, String value) {
        try {
            LocalStore.put(key, value == null ? "" : value);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Uses the cached value when config is null and the remote value otherwise; the remote value
     * is written to LocalStore first so the next init replays it. Only a changed string is parsed
     * and dispatched.
     */
    private void safelyProcessConfigForKey(FirebaseRemoteConfig config, String key) {
        String value = null;
        if (config == null) {
            value = getLocalOrNull(key);
        } else {
            value = extractRemoteAndSave(config, key);
        }
        onConfigStringChanged(key, value, config != null);
        if (notEqualsAndSetForKey(key, value)) {
            applyConfigChanges(key, value);
        }
    }

    /**
     * Returns null only if reading from Firebase throws, and then nothing is saved.
     */
    protected String extractRemoteAndSave(FirebaseRemoteConfig config, String key) {
        try {
            String value = config.getString(key);
            saveLocalSafely(key, value);
            return value;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Empty string when nothing is stored; null only if the store throws.
     */
    protected String getLocalOrNull(String key) {
        try {
            String value = LocalStore.get(key, "");
            return value;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Non-empty strings are parsed and stored in configs. An empty string or a parse failure
     * leaves the earlier stored object in place, yet the handler still receives null.
     * PushMsgConfig and RulesConfig have no handler and are only stored.
     */
    private <T> void safelyParseAndDispatchJsonConfig(String config, Class<T> clazz) {
        T instance = null;
        if (!TextUtils.isEmpty(config)) {
            try {
                instance = JsonUtils.fromJson(config, clazz);
                // If fromJson yielded null, ConcurrentHashMap.put would throw
                // NullPointerException, which the catch below logs.
                replaceConfig(clazz, instance);
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }
        // The handler receives the same object just stored in configs, so any change it makes to
        // that object is visible to the getters.
        try {
            if (clazz == StaticData.class) {
                onStaticDataChanged((StaticData) instance);
            } else if (clazz == EvalNetwork.class) {
                onEvalNetChanged((EvalNetwork) instance);
            } else if (clazz == AdPreference.class) {
                onAdPreferenceChanged((AdPreference) instance);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Hands AppConfigHolder the patch data matching the installed version code, or null when no
     * entry matches.
     */
    private void checkPatch() {
        try {
            int versionCode = AppUtils.getVersionCode(FobApp.getContext());
            AppConfigHolder.get().setAppPatch(getAppInfoPatch(versionCode));
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    // first patch whose version range contains the given version code
    @Nullable
    private String getAppInfoPatch(int versionCode) {
        AdPreference pre = getConfig(AdPreference.class);
        if (pre == null || pre.patchAppDefaults == null || pre.patchAppDefaults.isEmpty()) {
            return null;
        }
        for (PatchAppDefault patch : pre.patchAppDefaults) {
            if (patch == null) {
                continue;
            }
            // Both bounds are inclusive and a missing bound is open: for version code 120, an
            // entry with versionMin 130 is skipped and one with only versionMax 125 matches.
            if (patch.versionMin != null && patch.versionMin > versionCode) {
                continue;
            }
            if (patch.versionMax != null && patch.versionMax < versionCode) {
                continue;
            }
            return patch.data;
        }
        return null;
    }

    /**
     * A null object, from an empty or unparsable value, leaves every previous ad setting
     * untouched.
     */
    private void onAdPreferenceChanged(@Nullable AdPreference result) throws Throwable {
        if (result == null) {
            return;
        }
        checkPatch();
        {
            // A rewardsFallback with an explicit enabled flag sets all three ad modes: the
            // configured values, defaulting to 1, when true, and all 1 when false. Without the
            // flag the modes are left as they were.
            boolean enableRewardsFallback = result.rewardsFallback != null
                    && result.rewardsFallback.enabled != null;
            if (enableRewardsFallback) {
                if (result.rewardsFallback.enabled) {
                    int ad2h = integer(result.rewardsFallback.earn2hAdMode, 1);
                    int ad1h = integer(result.rewardsFallback.earn1hAdMode, 1);
                    int adConn = integer(result.rewardsFallback.earnConnAdMode, 1);
                    AppConfigHolder.get().setRewardsAdModes(ad2h, ad1h, adConn);
                } else {
                    AppConfigHolder.get().setRewardsAdModes(1, 1, 1);
                }
            }
        }

        // Each timeout is applied only when present, so an omitted field keeps the last applied
        // value.
        if (result.rewardsInterTimeoutSec != null) {
            int timeoutSec = result.rewardsInterTimeoutSec;
            AppConfigHolder.get().setRewardsInterTimeout(timeoutSec);
        }

        if (result.rewardsVideoTimeoutSec != null) {
            int timeoutSec = result.rewardsVideoTimeoutSec;
            AppConfigHolder.get().setRewardsVideoTimeout(timeoutSec);
        }

        if (result.connRewardsTimeoutSec != null) {
            int timeoutSec = result.connRewardsTimeoutSec;
            AppConfigHolder.get().setConnRewardsTimeout(timeoutSec);
        }
    }

    /**
     * The first block is wrapped so a failure in it is logged and the reverse-DNS and sniffing
     * steps still run; with a null object those steps fall back to disabled defaults.
     */
    private void onEvalNetChanged(@Nullable EvalNetwork result) throws Throwable {
        AnConfig ancg;
        if (result != null) {
            try {
                if (result.sideIpSecure != null && bool(result.sideIpSecure.enable, false)) {
                    final SideIpSecure isecure = result.sideIpSecure;
                    // The secure host replaces the default only when overwriteDefault is set and a
                    // host is given; otherwise null is passed.
                    String overwrite = isecure.overwriteDefault
                            && !TextUtils.isEmpty(isecure.secureHost)
                            ? result.sideIpSecure.secureHost : null;
                    TikHttp.applyVisitIpViaSecureHost(overwrite);
                }
                // Input types 3, 4 and 5 are overwritten on every dispatch, with empty arrays when
                // the config is disabled, so disabling it also clears authorities applied earlier.
                Integer[] types = {3, 4, 5};
                for (Integer type : types) {
                    String[] hosts = getInitRCAuthorities(result, type);
                    HostOwner.DEFAULT.overwriteRCApiAuthoritiesOfInputType(type, hosts);
                }
                // Preset DNS results, host mappings and the hosts-over-system flag are applied
                // only for an enabled config.
                if (isEnabled(result)) {
                    if (result.platforms != null && result.platforms.android != null) {
                        Map<String, String[]> presetHosts = result.platforms.android.hostsPreset;
                        HostOwner.DEFAULT.overwriteDnsResolvedPreset(presetHosts);
                    }
                    HostOwner.DEFAULT.addRCHostMapping(result.hosts);
                    HostOwner.DEFAULT.setRCHostsOverSystem(result.hostsOverSystem);
                }
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }
        // Reverse-DNS settings come from the Android block of an enabled config; otherwise the
        // feature is turned off with an empty source and the default secure hostname.
        if (isEnabled(result) && result.platforms != null) {
            ancg = result.platforms.android;
        } else {
            ancg = null;
        }
        if (ancg != null && ancg.psRDns != null) {
            boolean psEnable = Boolean.TRUE.equals(ancg.psRDns.enabled);
            TikHttp.setProcScopeRDns(psEnable, ancg.psRDns.src, ancg.psRDns.next);
        } else {
            TikHttp.setProcScopeRDns(false, "", Url.getDefaultSecureHostname());
        }
        // Sniffing ignores the top-level enabled flag. An enabled block gets defaults of 5 stops,
        // 300 seconds and 2 threads; anything else is replaced by a disabled block with zeros.
        AnSniffing asniffing = null;
        if (result != null && result.sniffing != null) {
            asniffing = result.sniffing.android;
        }
        if (asniffing != null && asniffing.enabled != null && asniffing.enabled) {
            asniffing.enabled = true;
            asniffing.stopCount = integer(asniffing.stopCount, 5);
            asniffing.stopSeconds = integer(asniffing.stopSeconds, 5 * 60);
            asniffing.threads = integer(asniffing.threads, 2);
        } else {
            asniffing = new AnSniffing();
            asniffing.enabled = false;
            asniffing.stopCount = 0;
            asniffing.stopSeconds = 0;
            asniffing.threads = 0;
        }
        // The normalized block is written back into the stored object, so getEnabledSniffing and
        // getEnabledSniffingStopCount see the filled-in defaults.
        if (result != null) {
            if (result.sniffing == null) {
                result.sniffing = new Sniffing();
            }
            result.sniffing.android = asniffing;
        }
        try {
            HostOwner.DEFAULT.applySniffingTask(asniffing.enabled, asniffing.stopCount, asniffing.stopSeconds, asniffing.threads);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    @NonNull
    public String[] getInitRCAuthorities(int type) {
        // Backup authorities for an input type, read from the network config only when it is
        // enabled; never null.
        EvalNetwork result = getEnabledEvalNet();
        return getInitRCAuthorities(result, type);
    }

    @NonNull
    private String[] getInitRCAuthorities(@Nullable TikRemoteConfig.EvalNetwork result, int fallEp) {
        // Type 3 reads the top-level backupEndPoints and types 4 and 5 the Android backup domain
        // lists; any other type, a disabled config or a missing list gives an empty array.
        String[] eps = null;
        if (isEnabled(result)) {
            if (fallEp == 3) {
                eps = result.backupEndPoints;
            } else if (result.platforms != null && result.platforms.android != null) {
                if (fallEp == 4) {
                    eps = result.platforms.android.backupDomains;
                } else if (fallEp == 5) {
                    eps = result.platforms.android.backupDomainsV2;
                }
            }
        }
        return eps == null ? new String[0] : eps;
    }

    /**
     * Null-safe unboxing helpers with explicit defaults.
     */
    private static int integer(@Nullable Integer i, int nullValue) {
        return i != null ? i : nullValue;
    }

    private static boolean bool(Boolean b, boolean nullValue) {
        return b != null ? b : nullValue;
    }

    private boolean isHttpFailure(Throwable throwable) {
        // Low-level network and TLS failures; the resolver exception is matched by class name
        // rather than by type.
        return throwable instanceof UnknownHostException ||
                throwable instanceof EOFException ||
                throwable instanceof SocketTimeoutException ||
                throwable instanceof SocketException ||
                throwable instanceof SSLHandshakeException ||
                throwable instanceof ErrnoException ||
                throwable instanceof CertificateException ||
                throwable instanceof SSLProtocolException ||
                throwable instanceof SSLPeerUnverifiedException ||
                "android.system.GaiException".equals(throwable.getClass().getName());
    }

    private void onStaticDataChanged(@Nullable StaticData result) throws Throwable {
        // Drops the cached subnet matchers, since the SNI subnets come from StaticData. Then
        // installs a beta region only when betaData is enabled and names a region; in every other
        // case, a null object included, the region is cleared with null.
        synchronized (subnetLocker) {
            subnetMatchers = new HashMap<>();
            notSubnets = new HashSet<>();
        }
        RegionList.Region beta = null;
        if (result != null && result.establishing != null && result.establishing.betaData != null
                && result.establishing.betaData.enabled && !TextUtils.isEmpty(result.establishing.betaData.regionName)) {
            LineRepository repo = LineRepository.get();
            RegionList.Region test = repo.createRegion(0, -2,
                    result.establishing.betaData.regionName,
                    result.establishing.betaData.regionIcon,
                    true);
            beta = test;
        }
        LineRepository.get().setRegion(beta);
    }

    private boolean isEnabled(@Nullable EvalNetwork result) {
        // Only an explicit true counts; a missing object or flag means disabled.
        return result != null && result.enabled != null && result.enabled;
    }

    private boolean isJoinLinesDisabled(EvalNetwork net) {
        // Only an explicit false disables joined lines; null leaves them on.
        return net != null && net.joinLines != null && !net.joinLines;
    }

    private <T> void replaceConfig(Class<T> clazz, T instance) {
        configs.put(clazz, instance);
    }

    private <T> T getConfig(Class<T> clazz) {
        Object instance = configs.get(clazz);
        return (T) instance;
    }

    @NonNull
    public List<String> getBlockedLineIpsForTest() {
        // Empty list when the network config is missing or not enabled.
        List<String> ips = null;
        TikRemoteConfig.EvalNetwork config = getEnabledEvalNet();
        if (config != null) {
            ips = config.blockedTestLineIps;
        }
        return ips == null ? Collections.emptyList() : ips;
    }

    @NonNull
    public String[] getQualityReportList() {
        String[] list = null;
        TikRemoteConfig.EvalNetwork config = getEnabledEvalNet();
        if (config != null && config.platforms != null && config.platforms.android != null) {
            list = config.platforms.android.qualityReportList;
        }
        return list == null ? new String[0] : list;
    }

    public int getManuallyLineMode() {
        // -1 when StaticData, establishing or the mode is absent.
        StaticData staticData = getConfig(StaticData.class);
        Establishing establishing = staticData == null ? null : staticData.establishing;
        if (establishing != null && establishing.manuallyLineMode != null) {
            return establishing.manuallyLineMode;
        } else {
            return -1;
        }
    }

    @NonNull
    public Map<String, Integer> getRacingPrioritiesForScene(String sceneId, String sceneIdFallback) {
        // Looks up the scene, then the fallback scene when the first is missing. If the scene
        // names a base with a non-empty priority map, the base map replaces its own, following one
        // level only. Example: scene A with prioritiesBase B, where B holds {x:1}, returns B's
        // map; if B is absent or empty, A's own map or an empty map is returned.
        TikRemoteConfig.EvalNetwork config = getEnabledEvalNet();
        if (config == null || config.platforms == null || config.platforms.android == null) {
            return Collections.emptyMap();
        }
        final Map<String, TikRemoteConfig.RacingScene> racingScenes = config.platforms.android.racingScenes;
        if (racingScenes == null) {
            return Collections.emptyMap();
        }
        TikRemoteConfig.RacingScene racingScene = racingScenes.get(sceneId);
        if (racingScene == null && !TextUtils.isEmpty(sceneIdFallback)) {
            racingScene = racingScenes.get(sceneIdFallback);
        }
        if (racingScene == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> priorities = racingScene.priorities;
        final String prioritiesBase = racingScene.prioritiesBase;
        if (prioritiesBase != null) {
            TikRemoteConfig.RacingScene basingBaseScene = racingScenes.get(prioritiesBase);
            TikRemoteConfig.RacingScene refBaseScene = null;
            if (basingBaseScene != null && basingBaseScene.priorities != null && !basingBaseScene.priorities.isEmpty()) {
                refBaseScene = basingBaseScene;
            }
            if (refBaseScene != null) {
                priorities = refBaseScene.priorities;
            }
        }
        return priorities == null ? Collections.emptyMap() : priorities;
    }

    public int getJoinLineInitSize() {
        // The four join-line sizes read the network config even when it is not enabled; each
        // returns 0 when joinLines is explicitly false, otherwise the configured value or its
        // default (10, 10, 50 and 30).
        EvalNetwork config = getEvalNet();
        if (isJoinLinesDisabled(config)) {
            return 0;
        } else if (config != null && config.joinLineInitSize != null) {
            return config.joinLineInitSize;
        } else {
            return 10;
        }
    }

    public int getJoinLineRealtimeSize() {
        TikRemoteConfig.EvalNetwork config = getEvalNet();
        if (isJoinLinesDisabled(config)) {
            return 0;
        } else if (config != null && config.joinLineRealtimeSize != null) {
            return config.joinLineRealtimeSize;
        } else {
            return 10;
        }
    }

    public int getJoinLineInitRetrySize() {
        TikRemoteConfig.EvalNetwork config = getEvalNet();
        if (isJoinLinesDisabled(config)) {
            return 0;
        } else if (config != null && config.joinLineInitRetrySize != null) {
            return config.joinLineInitRetrySize;
        } else {
            return 50;
        }
    }

    public int getJoinLineRealtimeRetrySize() {
        TikRemoteConfig.EvalNetwork config = getEvalNet();
        if (isJoinLinesDisabled(config)) {
            return 0;
        } else if (config != null && config.joinLineRealtimeRetrySize != null) {
            return config.joinLineRealtimeRetrySize;
        } else {
            return 30;
        }
    }

    public boolean isHttpMiddlewareEnabledOn(String scene) {
        // True only when the scene is listed in preObtain.mws and the middleware profile has a
        // non-empty config.
        StaticData staticData = getConfig(StaticData.class);
        if (staticData == null || staticData.establishing == null ||
                staticData.establishing.preObtain == null ||
                staticData.establishing.preObtain.mws == null ||
                staticData.establishing.preObtain.mws.isEmpty() ||
                !staticData.establishing.preObtain.mws.contains(scene)) {
            return false;
        }
        ProfileLite mwLite = staticData.establishing.mwData;
        return mwLite != null && !TextUtils.isEmpty(mwLite.config);
    }

    @Nullable
    public Pair<String, Pair<String, String>> loadProfileDataAndSecureFor(int profileId, int regionId, AtomicReference<String> error) throws Exception {
        // Profile id 1001 selects the middleware profile and any other id the beta profile. The
        // result is (id, (config, secure)); when null is returned, error holds a short reason
        // code.
        if (profileId == 1001) {
            return loadMwProfileDataAndSecureFor(regionId, error);
        } else {
            return loadProfileDataAndSecureFor(regionId, error);
        }
    }

    @Nullable
    private Pair<String, Pair<String, String>> loadMwProfileDataAndSecureFor(int form, AtomicReference<String> reason) throws Exception {
        // Checks run in order and the first failing one sets the reason: no_data, disabled,
        // invalid for a missing id, empty for a missing config.
        StaticData staticData = getConfig(StaticData.class);
        if (staticData == null || staticData.establishing == null || staticData.establishing.mwData == null) {
            reason.set("no_data");
            return null;
        }
        ProfileLite mwData = staticData.establishing.mwData;
        if (!mwData.enabled) {
            reason.set("disabled");
            return null;
        } else if (TextUtils.isEmpty(mwData.id)) {
            reason.set("invalid");
            return null;
        } else if (TextUtils.isEmpty(mwData.config)) {
            reason.set("empty");
            return null;
        } else {
            return new Pair<>(mwData.id, new Pair<>(mwData.config, mwData.secure));
        }
    }

    @Nullable
    private Pair<String, Pair<String, String>> loadProfileDataAndSecureFor(int form, AtomicReference<String> reason) throws Exception {
        // Same result shape as the middleware lookup plus time and user checks. The window is
        // inclusive, activeTimeMs <= now <= deadlineTimeMs; a missing deadlineTimeMs stays 0, so
        // any current time reports deadline.
        TikRemoteConfig.StaticData staticData = getConfig(TikRemoteConfig.StaticData.class);
        if (staticData == null || staticData.establishing == null || staticData.establishing.betaData == null) {
            reason.set("no_data");
            return null;
        }
        BetaData betaData = staticData.establishing.betaData;
        if (!betaData.enabled) {
            reason.set("disabled");
            return null;
        }
        long current = TimeUtils.now();
        if (current < betaData.activeTimeMs) {
            reason.set("inactive");
            return null;
        } else if (current > betaData.deadlineTimeMs) {
            reason.set("deadline");
            return null;
        } else if (TextUtils.isEmpty(betaData.id)) {
            reason.set("invalid");
            return null;
        } else if (TextUtils.isEmpty(betaData.config)) {
            reason.set("empty");
            return null;
        } else if (betaData.excludeUserTypes != null && !betaData.excludeUserTypes.isEmpty()
                && betaData.excludeUserTypes.contains(getUserType())) {
            reason.set("exclude");
            return null;
        }
        return new Pair<>(betaData.id, new Pair<>(betaData.config, betaData.secure));
    }

    private int getUserType() {
        // Encodes the user as a sum: 1 for premium, plus 10 when not logged in, plus 100 for
        // internal users; a free, logged-out internal user is 110 and a premium, logged-in regular
        // user is 1.
        int result = UserManager.get().isPremium() ? 1 : 0;
        if (!Session.get().isLoggedIn()) {
            result += 10;
        }
        if (UserManager.isInternal()) {
            result += 100;
        }
        return result;
    }

    @Nullable
    public Pair<String, VcPrefer> getProtoPreferForScene(String sceneId) {
        // Picks the source first: with both present, Firebase wins when its StaticData.version is
        // at least the API version (5 against 6 picks the API); otherwise whichever source exists.
        // The returned pair carries the source name and the preference.
        AppConfigHolder.get().refresh();
        StaticData staticData = getConfig(StaticData.class);
        Map<String, VcPrefer> apiScenes = this.apiVcScenes;
        Integer apiVersion = this.apiRcVersion;
        String type;
        Map<String, VcPrefer> scenes;
        if (staticData != null && apiVersion != null) {
            if (staticData.version >= apiVersion) {
                type = "firebase";
                scenes = staticData.protoScenes;
            } else {
                type = "api";
                scenes = apiScenes;
            }
        } else if (staticData != null) {
            type = "firebase";
            scenes = staticData.protoScenes;
        } else if (apiVersion != null) {
            type = "api";
            scenes = apiScenes;
        } else {
            return null;
        }
        if (scenes == null) {
            return null;
        }
        // A missing or disabled scene gives null. A scene naming a base returns that base when it
        // exists, or null if the base is disabled; a missing base falls back to the scene itself,
        // and only one level is followed.
        VcPrefer prefer = scenes.get(sceneId);
        if (prefer == null) {
            return null;
        } else if (!prefer.enabled) {
            return null;
        } else if (!TextUtils.isEmpty(prefer.base)) {
            VcPrefer basePrefer = scenes.get(prefer.base);
            if (basePrefer != null) {
                if (!basePrefer.enabled) {
                    return null;
                }
                return new Pair<>(type, basePrefer);
            }
        }
        return new Pair<>(type, prefer);
    }

    @Nullable
    private EvalNetwork getEvalNet() {
        // Raw network config regardless of its enabled flag.
        return getConfig(EvalNetwork.class);
    }

    @Nullable
    private EvalNetwork getEnabledEvalNet() {
        EvalNetwork evalNet = getEvalNet();
        if (!isEnabled(evalNet)) {
            return null;
        }
        return evalNet;
    }

    @Nullable
    public AnSniffing getEnabledSniffing() {
        // Reads the sniffing block even when the network config is disabled; after
        // onEvalNetChanged it holds the defaults filled in there.
        TikRemoteConfig.EvalNetwork evalNet = getEvalNet();
        TikRemoteConfig.AnSniffing ans = evalNet == null || evalNet.sniffing == null ? null : evalNet.sniffing.android;
        return ans != null && ans.enabled != null && ans.enabled ? ans : null;
    }

    @NonNull
    public String getEvalNetFlavor() {
        EvalNetwork evalNet = getEvalNet();
        String flavor = evalNet != null && evalNet.flavor != null ? evalNet.flavor : "";
        return flavor;
    }

    public int getAttributionTimeoutSecond() {
        // 8 seconds when the ad config or the field is missing.
        AdPreference pre = getConfig(AdPreference.class);
        if (pre == null) {
            return 8;
        }
        return pre.attributionTimeoutSec != null ? pre.attributionTimeoutSec : 8;
    }

    public int getUmpConsentTimeoutSecond() {
        return 6;
    }

    public int getEnabledSniffingStopCount() {
        // -1 when sniffing is off or has no stop count.
        TikRemoteConfig.AnSniffing sniffing = getEnabledSniffing();
        if (sniffing != null && sniffing.stopCount != null) {
            return sniffing.stopCount;
        }
        return -1;
    }

    @Nullable
    public String getAdFlavor() {
        TikRemoteConfig.AdPreference pre = getConfig(TikRemoteConfig.AdPreference.class);
        return pre == null ? null : pre.flavor;
    }

    @Nullable
    public PushData getEnabledPushData() {
        // Returns the push message only when it is enabled, inside its inclusive time window, and
        // neither the install channel nor the user type code is excluded.
        TikRemoteConfig.PushMsgConfig pushMsgConfig = getConfig(TikRemoteConfig.PushMsgConfig.class);
        if (pushMsgConfig == null || pushMsgConfig.pushData == null) {
            return null;
        }
        PushData pushData = pushMsgConfig.pushData;
        if (!pushData.enabled) {
            return null;
        } else {
            long current = TimeUtils.now();
            if (current < pushData.activeTimeMs || current > pushData.deadlineTimeMs) {
                return null;
            }
            if (pushData.excludeChannels != null && !pushData.excludeChannels.isEmpty()
                    && pushData.excludeChannels.contains(DeviceInfo.getChannel())) {
                return null;
            } else if (pushData.excludeUserTypes != null && !pushData.excludeUserTypes.isEmpty()
                    && pushData.excludeUserTypes.contains(getUserType())) {
                return null;
            }
        }
        return pushData;
    }

    @Nullable
    public String getRequestPrConfig(int categoryId, int regionId, String configKey) {
        // Looks up preObtain.pr by categoryId_regionId, for example category 2 and region 17 give
        // the key 2_17, then returns the value stored under configKey.
        TikRemoteConfig.StaticData staticData = getConfig(TikRemoteConfig.StaticData.class);
        if (staticData == null || staticData.establishing == null || staticData.establishing.preObtain == null) {
            return null;
        }
        TikRemoteConfig.PreObtain preObtain = staticData.establishing.preObtain;
        if (!preObtain.enabled || preObtain.pr == null || preObtain.pr.isEmpty()) {
            return null;
        } else {
            String prConfigKey = categoryId + "_" + regionId;
            Map<String, String> config = preObtain.pr.get(prConfigKey);
            if (config == null || config.isEmpty()) {
                return null;
            }
            return config.get(configKey);
        }
    }

    @Nullable
    public Pair<Integer, Integer> getRequestPrNext(int categoryId, int regionId, String interceptMode) {
        // Same lookup as getRequestPrConfig keyed by intercept mode, and a null mode becomes the
        // string null. The value must be two integers joined by an underscore: " 3_7 " gives (3,
        // 7), extra parts after the second are ignored, and a value without an underscore or with
        // non-numeric parts is logged and gives null.
        interceptMode = String.valueOf(interceptMode);
        TikRemoteConfig.StaticData staticData = getConfig(TikRemoteConfig.StaticData.class);
        if (staticData == null || staticData.establishing == null || staticData.establishing.preObtain == null) {
            return null;
        }
        TikRemoteConfig.PreObtain preObtain = staticData.establishing.preObtain;
        if (!preObtain.enabled || preObtain.pr == null || preObtain.pr.isEmpty()) {
            return null;
        } else {
            String prConfigKey = categoryId + "_" + regionId;
            Map<String, String> config = preObtain.pr.get(prConfigKey);
            if (config == null || config.isEmpty()) {
                return null;
            }
            String prNext = config.get(interceptMode);
            if (!TextUtils.isEmpty(prNext)) {
                String[] split = prNext.trim().split("_");
                try {
                    return new Pair<>(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()));
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return null;
    }

    @Nullable
    public String getCdnFileUrl() {
        return "https://cdn.example/download/publish/shared_app_action.info";
    }

    @Nullable
    public Pair<String, List<String>> getProfileRules(String name) {
        // Returns the rule flavor with the named scene's rule list, or null when any level is
        // missing.
        RulesConfig config = getConfig(RulesConfig.class);
        if (config == null) {
            return null;
        }
        Map<String, ProfileRule> rules = config.ruleScenes;
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        ProfileRule rule = rules.get(name);
        if (rule == null || rule.rules == null) {
            return null;
        }
        return new Pair<>(config.flavor, rule.rules);
    }

    @NonNull
    private String[] getDefaultRCEps() {
        return new String[]{
                "203.0.113.1:8443",
                "203.0.113.2:8443",
                "203.0.113.3:8443",
                "203.0.113.4:8443",
                "203.0.113.5:8443",
                "203.0.113.6:8443",
                "203.0.113.6:8443",
                "203.0.113.7:8443",
                "203.0.113.8:8443",
                "203.0.113.9:8443",
                "203.0.113.10:8443",
                "203.0.113.11:8443",
                "203.0.113.12:8443",
                "203.0.113.13:8443",
                "203.0.113.14:8443",
                "203.0.113.15:8443",
                "203.0.113.16:8443",
                "203.0.113.17:8443"
        };
    }

    @Nullable
    public String getTrojanSni(String server) {
        // Each trojanSni key is a returned SNI name and its set lists servers or CIDR subnets.
        // Within an entry an exact text match is tried before the subnets, and the first matching
        // entry in the map's iteration order wins.
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        TikRemoteConfig.StaticData staticData = getConfig(TikRemoteConfig.StaticData.class);
        if (staticData != null && staticData.establishing != null && staticData.establishing.onConfig != null) {
            TikRemoteConfig.OnConfig onConfig = staticData.establishing.onConfig;
            if (onConfig.enabled && onConfig.trojanSni != null && !onConfig.trojanSni.isEmpty()) {
                InetAddress ipAddress = null;
                // Only a server text accepted by IpUtils.isIpAddress becomes an address, so host
                // names can match by exact text only.
                if (IpUtils.isIpAddress(server)) {
                    try {
                        ipAddress = InetAddress.getByName(server);
                    } catch (UnknownHostException e) {
                        ErrorLogger.logWarning(e);
                    }
                }
                for (Map.Entry<String, Set<String>> entry : onConfig.trojanSni.entrySet()) {
                    if (entry.getValue().contains(server)) {
                        return entry.getKey();
                    }
                    if (ipAddress != null && isInSubnet(entry.getValue(), ipAddress)) {
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }

    private boolean isInSubnet(Set<String> subnets, InetAddress ipAddress) {
        // Parses each subnet text once and caches the matcher; texts with no slash after the first
        // character, or that fail to parse, go into notSubnets and are skipped from then on. For
        // example, an IPv4 address followed by /24 becomes a matcher on that address with a 24-bit
        // prefix. The whole scan holds subnetLocker.
        if (ipAddress == null) {
            return false;
        }
        synchronized (subnetLocker) {
            for (String subnet : subnets) {
                if (TextUtils.isEmpty(subnet)) {
                    continue;
                }
                if (notSubnets.contains(subnet)) {
                    continue;
                }
                SubnetMatcher subnetMatcher = subnetMatchers.get(subnet);
                if (subnetMatcher == null) {
                    try {
                        int maskPos = subnet.indexOf("/");
                        if (maskPos > 0) {
                            InetAddress subnetAddr = InetAddress.getByName(subnet.substring(0, maskPos));
                            String maskStr = subnet.substring(maskPos + 1);
                            int cidr = Integer.parseInt(maskStr);
                            subnetMatcher = new SubnetMatcher(subnetAddr, cidr);
                            subnetMatchers.put(subnet, subnetMatcher);
                        } else {
                            notSubnets.add(subnet);
                            continue;
                        }
                    } catch (Throwable e) {
                        ErrorLogger.log(e);
                        notSubnets.add(subnet);
                        continue;
                    }
                }
                if (subnetMatcher.matches(ipAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Beta profile and region settings inside establishing; the two times are milliseconds
     * compared with TimeUtils.now().
     */
    public static class BetaData {
        @SerializedName("id")
        public String id;
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("activeTimeMs")
        public long activeTimeMs;
        @SerializedName("deadlineTimeMs")
        public long deadlineTimeMs;
        @SerializedName("regionName")
        public String regionName;
        @SerializedName("regionIcon")
        public String regionIcon;
        @SerializedName("mode")
        public int mode;
        @SerializedName("secure")
        public String secure;
        @SerializedName("config")
        @JsonAdapter(ConfigJsonAdapter.class)
        public String config;
        @SerializedName("excludeUserTypes")
        public Set<Integer> excludeUserTypes;
    }

    /**
     * Middleware profile used for profile id 1001 and by isHttpMiddlewareEnabledOn.
     */
    public static class ProfileLite {
        @SerializedName("id")
        public String id;
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("secure")
        public String secure;
        @SerializedName("config")
        @JsonAdapter(ConfigJsonAdapter.class)
        public String config;
    }

    /**
     * On each real-time update it activates the fetched values and hands the activation task to
     * the callback given in init; update errors are ignored.
     */
    private static final class ActivateOnUpdateListener implements ConfigUpdateListener {
        @NonNull
        private final OnCompleteListener<Boolean> onUpdateActive;

        private ActivateOnUpdateListener(@NonNull OnCompleteListener<Boolean> onUpdateActive) {
            this.onUpdateActive = onUpdateActive;
        }

        @Override
        public void onUpdate(@NonNull ConfigUpdate configUpdate) {
            final FirebaseRemoteConfig remote = getInstance();
            if (remote != null) {
                remote.activate().addOnCompleteListener(onUpdateActive);
            }
        }

        @Override
        public void onError(@NonNull FirebaseRemoteConfigException error) {
        }
    }

    /**
     * Parsed value of tik_static_data; version is weighed against the API version in
     * getProtoPreferForScene.
     */
    protected static class StaticData {
        @SerializedName("version")
        public int version;
        @SerializedName("establishing")
        @Nullable
        public Establishing establishing;
        @SerializedName("protoScenes")
        @Nullable
        public Map<String, VcPrefer> protoScenes;
    }

    /**
     * Parsed value of tik_ad_preference, applied by onAdPreferenceChanged and read by the ad
     * getters.
     */
    protected static class AdPreference {
        @SerializedName("flavor")
        @Nullable
        public String flavor;
        @SerializedName("attributionTimeoutSec")
        @Nullable
        public Integer attributionTimeoutSec;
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
        @SerializedName("patchAppDefaults")
        @Nullable
        public List<PatchAppDefault> patchAppDefaults;
    }

    /**
     * Parsed value of tik_eval_network. Most getters use it only when enabled is true; the
     * join-line sizes, flavor and sniffing read it regardless.
     */
    protected static class EvalNetwork {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("testUrls")
        @Nullable
        public String[] testUrls;
        @SerializedName("platforms")
        @Nullable
        public Platforms platforms;
        @SerializedName("sniffing")
        @Nullable
        public Sniffing sniffing;
        @SerializedName("blockedTestLineIps")
        @Nullable
        public List<String> blockedTestLineIps;
        @SerializedName("backupEndPoints")
        @Nullable
        public String[] backupEndPoints;
        @SerializedName("dns")
        @Nullable
        public String[] dns;
        @SerializedName("hosts")
        @Nullable
        public Map<String, String[]> hosts;
        @SerializedName("hostsOverSystem")
        public boolean hostsOverSystem;

        @SerializedName("flavor")
        public String flavor;
        @SerializedName("passTime")
        public long passTime;
        @SerializedName("sideIpSecure")
        @Nullable
        public SideIpSecure sideIpSecure;
        @SerializedName("joinLines")
        @Nullable
        public Boolean joinLines;
        @SerializedName("joinLineInitSize")
        @Nullable
        public Integer joinLineInitSize;
        @SerializedName("joinLineRealtimeSize")
        @Nullable
        public Integer joinLineRealtimeSize;
        @SerializedName("joinLineInitRetrySize")
        @Nullable
        public Integer joinLineInitRetrySize;
        @SerializedName("joinLineRealtimeRetrySize")
        @Nullable
        public Integer joinLineRealtimeRetrySize;
    }

    /**
     * Parsed value of tik_push_data; only stored and read back by getEnabledPushData.
     */
    protected static class PushMsgConfig {
        @SerializedName("pushData")
        @Nullable
        public PushData pushData;
    }

    /**
     * Parsed value of tik_profile_rules with short JSON names; only stored and read back by
     * getProfileRules.
     */
    protected static class RulesConfig {
        @SerializedName("f")
        @Nullable
        public String flavor;
        @SerializedName("rs")
        @Nullable
        public Map<String, ProfileRule> ruleScenes;
    }

    /**
     * Connection settings nested in StaticData, read by the profile, pre-obtain, line-mode and SNI
     * getters.
     */
    public static class Establishing {
        @SerializedName("manuallyLineMode")
        @Nullable
        public Integer manuallyLineMode;
        @SerializedName("betaData")
        @Nullable
        public BetaData betaData;
        @SerializedName("mwData")
        @Nullable
        public ProfileLite mwData;
        @SerializedName("preObtain")
        @Nullable
        public PreObtain preObtain;
        @SerializedName("onConfig")
        @Nullable
        public OnConfig onConfig;
    }

    public static class CdnBackup {
        @SerializedName("ips")
        public String[] ips;
        @SerializedName("domains")
        public String[] domains;

        /**
         * Shared instance with both arrays null.
         */
        public static final CdnBackup EMPTY = new CdnBackup();
    }

    /**
     * The JSON name enabled maps to the field enable, read with a false default.
     */
    private static class SideIpSecure {
        @SerializedName("enabled")
        @Nullable
        public Boolean enable;
        @SerializedName("overwriteDefault")
        public boolean overwriteDefault;
        @SerializedName("secureHost")
        public String secureHost;
    }

    public static class Platforms {
        @SerializedName("android")
        @Nullable
        public AnConfig android;
    }

    public static class Sniffing {
        @SerializedName("android")
        @Nullable
        public AnSniffing android;
    }

    public static class AnConfig {
        @SerializedName("qualityReportList")
        @Nullable
        public String[] qualityReportList;
        @SerializedName("backupDomains")
        @Nullable
        public String[] backupDomains;
        @SerializedName("backupDomainsV2")
        @Nullable
        public String[] backupDomainsV2;
        @SerializedName("hostsPreset")
        @Nullable
        public Map<String, String[]> hostsPreset;
        @SerializedName("racingScenes")
        @Nullable
        public Map<String, RacingScene> racingScenes;
        @SerializedName("psRDns")
        @Nullable
        public PsRDns psRDns;
    }

    /**
     * Reverse-DNS settings; only an explicit true enables them.
     */
    public static class PsRDns {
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

    /**
     * Android sniffing block; onEvalNetChanged fills its nulls with defaults or replaces it with a
     * disabled block.
     */
    public static class AnSniffing {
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

        public AnSniffing() {
        }

        public AnSniffing(@Nullable Boolean enabled, @Nullable Integer stopCount, @Nullable Integer stopSeconds, @Nullable Integer threads, @Nullable String[] ignoredHosts) {
            this.enabled = enabled;
            this.stopCount = stopCount;
            this.stopSeconds = stopSeconds;
            this.threads = threads;
            this.ignoredHosts = ignoredHosts;
        }
    }

    /**
     * Ad modes for the three reward paths; a missing mode becomes 1 when the fallback is enabled.
     */
    private static class RewardsFallback {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("earn1hAdMode")
        @Nullable
        public Integer earn1hAdMode;
        @SerializedName("earn2hAdMode")
        @Nullable
        public Integer earn2hAdMode;
        @SerializedName("earnConnAdMode")
        @Nullable
        public Integer earnConnAdMode;
    }

    /**
     * Inclusive version-code range for patch data, with a null bound left open; the first matching
     * entry wins.
     */
    private static class PatchAppDefault {
        @SerializedName("versionMin")
        @Nullable
        public Integer versionMin;
        @SerializedName("versionMax")
        @Nullable
        public Integer versionMax;
        @SerializedName("data")
        @Nullable
        public String data;
    }

    /**
     * Push message content and its gating fields; the two times are milliseconds compared with
     * TimeUtils.now().
     */
    public static class PushData {
        @SerializedName("id")
        public String id;
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("activeTimeMs")
        public long activeTimeMs;
        @SerializedName("deadlineTimeMs")
        public long deadlineTimeMs;
        @SerializedName("maxDisplay")
        public int maxDisplay;
        @SerializedName("minIntervalMs")
        public long minIntervalMs;
        @SerializedName("completeCount")
        public int completeCount;
        @SerializedName("excludeUserTypes")
        public Set<Integer> excludeUserTypes;
        @SerializedName("excludeChannels")
        public Set<String> excludeChannels;
        @SerializedName("extendTimesIds")
        public Set<String> extendTimesIds;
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
    }

    public static class ProfileRule {
        @SerializedName("r")
        @Nullable
        public List<String> rules;
    }

    /**
     * pr maps categoryId_regionId keys to per-key string values read by the two getRequestPr
     * methods.
     */
    public static class PreObtain {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("mws")
        @Nullable
        public List<String> mws;
        @SerializedName("pr")
        @Nullable
        public Map<String, Map<String, String>> pr;
    }

    /**
     * prioritiesBase names another scene whose non-empty priorities replace this scene's own.
     */
    public static class RacingScene {
        @SerializedName("priorities")
        @Nullable
        public Map<String, Integer> priorities;
        @SerializedName("prioritiesBase")
        @Nullable
        public String prioritiesBase;
    }

    /**
     * trojanSni maps each returned SNI name to a set of servers or CIDR subnets.
     */
    public static class OnConfig {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("trojanSni")
        @Nullable
        public Map<String, Set<String>> trojanSni;
    }

    /**
     * Protocol preference for a scene; base names another scene that is returned in its place when
     * present.
     */
    public static class VcPrefer {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("proto")
        public String proto;
        @SerializedName("coverProtocols")
        public Set<String> coverProtocols;
        @SerializedName("coverSources")
        public Set<String> coverSources;
        @SerializedName("core")
        public String core;
        @SerializedName("serverOnAll")
        public boolean serverOnAll;
        @SerializedName("serverRegions")
        public Set<Integer> serverRegions;
        @SerializedName("base")
        public String base;

        @NonNull
        public ConnectInfo.Proto getProtoValue() {
            // An empty proto means automatic selection; any other value goes through
            // ConnectInfo.Proto.fromValue.
            if (TextUtils.isEmpty(proto)) {
                return ConnectInfo.Proto.auto;
            } else {
                return ConnectInfo.Proto.fromValue(proto);
            }
        }
    }
}
