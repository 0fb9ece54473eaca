/*
 * Gathers device identifiers and device details and reports them to the install-attribution SDK.
 * It also binds the identifiers once to the server through a Kochava device report. resolveValue
 * fetches and caches each identifier and records it in resolvedParams by key name; collectValues
 * and collectAll build key-to-value maps from it, and reportAndSync or start pass those maps to
 * the SDK as custom parameters. startBinding collects every identifier on the io scheduler, and
 * sendBind throttles the request and posts it with grouped device details. onBindResponse persists
 * a successful map so verifyBinding can later spot a changed set and allow a new binding. A
 * separate targets map holds uppercased string values under short keys, read back by getTarget and
 * findFirstTarget.
 */
package com.melnovio.common.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import app.executor.TaskPoster;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.SafePreferences;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;

import java.util.concurrent.ConcurrentHashMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


public class AnalyticsReporter {
    /**
     * Identifier type codes; typeKeys maps each one to the key name used in reported maps, and
     * ValueType limits parameters to these five.
     */
    public static final int TYPE_OAID = 1;
    public static final int TYPE_GAID = 2;
    public static final int TYPE_KOCHAVA_ID = 3;
    public static final int TYPE_ANDROID_ID = 4;
    public static final int TYPE_UUID = 5;
    public static final String KEY_IP = "ip";
    public static final String KEY_TPN = "tpn";
    public static final String KEY_TS = "ts";
    public static final String KEY_ATTR = "attr";
    public static final String KEY_SP = "sp";
    public static final String KEY_TU = "tu";
    public static final String KEY_TL = "tl";
    /**
     * Bases for the device-detail groups: collectByType stores each detail under base plus a small
     * offset, so BUILD gives 1001 to 1022, TELEPHONY 101 to 108, WIFI 11 to 14 and WEB_AGENT
     * 10001, and no two groups share a key.
     */
    public static final int TYPE_BUILD = 1000;
    public static final int TYPE_TELEPHONY = 100;
    public static final int TYPE_WIFI = 10;
    public static final int TYPE_WEB_AGENT = 10000;
    /**
     * Minimum gap between two server binding requests; a request inside the gap is retried this
     * long afterwards.
     */
    private static final int THROTTLE_SECONDS = 5;
    private static final String BIND_ONCE_KEY = "key_ana_bind_once";
    private static final String BIND_CACHE_KEY = "key_ana_bind_cache";
    private static final String TARGET_KEY_PREFIX = "key_ana_tar_";
    /**
     * Types whose values collectAll reads on every call; markResolved moves OAID and GAID here
     * from unresolvedTypes, so a type sits in only one of the two sets. This set is also the lock
     * guarding both.
     */
    private final Set<Integer> resolvedTypes = new HashSet<>(Arrays.asList(
            TYPE_KOCHAVA_ID,
            TYPE_ANDROID_ID,
            TYPE_UUID
    ));
    private final Set<Integer> unresolvedTypes = new HashSet<>(Arrays.asList(
            TYPE_OAID,
            TYPE_GAID
    ));
    /**
     * Types whose first non-empty value is kept in cachedValues for the life of this object
     * instead of being fetched again.
     */
    private final Set<Integer> cachedTypes = new HashSet<>(Arrays.asList(
            TYPE_OAID,
            TYPE_GAID,
            TYPE_ANDROID_ID
    ));
    /**
     * In-memory binding state, mirrored by the persisted BIND_ONCE_KEY flag, which startBinding
     * accepts only after verifyBinding.
     */
    private final AtomicBoolean bound = new AtomicBoolean(false);
    private final Map<Integer, String> cachedValues = new ConcurrentHashMap<>();
    /**
     * Latest non-null value per key name from resolveValue; a null result removes the key.
     * collectAll fills gaps from it, and sendBind requires the Kochava key here before posting.
     */
    private final Map<String, String> resolvedParams = new ConcurrentHashMap<>();
    private final Map<Integer, String> typeKeys = new HashMap<>();
    /**
     * Group bases passed to collectDeviceInfo when building the server report.
     */
    private final List<Integer> typeGroups = Arrays.asList(
            TYPE_BUILD,
            TYPE_TELEPHONY,
            TYPE_WEB_AGENT,
            TYPE_WIFI
    );
    /**
     * Every identifier type, filled from typeKeys' keys in the constructor and used for full
     * collections.
     */
    private final List<Integer> allTypes = new ArrayList<>();
    /**
     * Map last bound successfully, set by onBindResponse or loaded from preferences by
     * verifyBinding; null until either happens.
     */
    private Map<String, String> cachedBinding = null;
    /**
     * SystemClock.elapsedRealtime in milliseconds of the last posted binding request; 0 until the
     * first.
     */
    private volatile long lastProbeTime = 0L;
    /**
     * Values set through setTarget, stored uppercased and checked first by getTarget.
     */
    private final Map<String, String> targets = new ConcurrentHashMap<>();

    public AnalyticsReporter() {
        typeKeys.put(TYPE_OAID, "oaid");
        typeKeys.put(TYPE_GAID, "gaid");
        typeKeys.put(TYPE_KOCHAVA_ID, "kochava_device_id");
        typeKeys.put(TYPE_ANDROID_ID, "android_id");
        typeKeys.put(TYPE_UUID, "uuid");
        allTypes.addAll(typeKeys.keySet());
    }

    /**
     * Hands the map to the attribution SDK as custom parameters; any failure there is swallowed so
     * reporting never breaks the caller.
     */
    private void reportBindings(Map<String, String> map) {
        try {
            InstallAttribution.getInstance().setCustomParams(map);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Compares the current identifier map with the last bound one and clears both bound flags when
     * the set grew or changed. A null map clears only the in-memory flag. With no stored binding,
     * or a stored one larger than the current map, it returns unchanged, so losing an identifier
     * does not force a new binding. Example: stored {gaid, android_id, uuid} against current
     * {gaid, android_id, uuid, kochava_device_id} gives sizes 3 and 4, so both flags are cleared
     * and the next startBinding sends again.
     */
    private void verifyBinding(Map<String, String> bind) {
        if (bind == null) {
            bound.set(false);
            return;
        }
        Map<String, String> map = this.cachedBinding;
        if (map == null) {
            map = loadCachedBinding();
            this.cachedBinding = map;
        }
        if (map == null) {
            return;
        }
        if (map.size() > bind.size()) {
            return;
        }
        if (map.size() != bind.size() || !map.equals(bind)) {
            bound.set(false);
            SafePreferences.putBoolean(BIND_ONCE_KEY, false);
        }
    }

    /**
     * Collects every identifier, checks the result against the stored binding, then hands it to
     * receiver, with the work scheduled by RxSchedulers.ioToIo and errors routed to RxErrorUtils'
     * observer.
     */
    private void queryBindings(Consumer<Map<String, String>> receiver) {
        deferValues(allTypes)
                .doOnNext(this::verifyBinding)
                .compose(RxSchedulers.ioToIo())
                .subscribe(RxErrorUtils.createObserver(receiver));
    }

    @NonNull
    private Map<String, String> collectDeviceInfo(Collection<Integer> expect) {
        Map<Integer, String> feats = new HashMap<>();
        for (Integer type : expect) {
            if (type == null) {
                continue;
            }
            try {
                collectByType(feats, type);
            } catch (final Throwable ignored) {
            }
        }
        if (feats.isEmpty()) {
            return Collections.emptyMap();
        } else {
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<Integer, String> entry : feats.entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return map;
        }
    }

    /**
     * Resolves each requested type into a map keyed by its typeKeys name. Null values are dropped,
     * and so is any type whose lookup throws, so one failing identifier does not lose the rest.
     * Null or empty input gives a new, empty, mutable map.
     */
    private Map<String, String> collectValues(Collection<Integer> expect) {
        Map<String, String> map;
        if (expect == null || expect.isEmpty()) {
            return new HashMap<>();
        } else {
            Context context = FobApp.getAppContext();
            map = new HashMap<>(expect.size());
            for (Integer intValue : expect) {
                if (intValue == null) continue;
                try {
                    String key = typeKeys.get(intValue);
                    String value = resolveValue(context, intValue);
                    if (value != null) {
                        map.put(key, value);
                    }
                } catch (final Throwable ignored) {
                }
            }

        }
        return map;
    }

    /**
     * Defers collection until subscription, so the lookups run on whatever scheduler the caller
     * composes in.
     */
    private Observable<Map<String, String>> deferValues(Collection<Integer> expect) {
        return Observable.fromCallable(() -> collectValues(expect));
    }

    @Nullable
    private Map<String, String> loadCachedBinding() {
        try {
            String value = SafePreferences.getDecodedString(BIND_CACHE_KEY);
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            return JsonUtils.fromJson(value, Map.class);
        } catch (final Throwable ignored) {
        }
        return null;
    }

    /**
     * Resolves the identifiers in resolvedTypes, then adds resolvedParams entries whose keys are
     * still missing. A value remembered from an earlier lookup is therefore kept when this lookup
     * throws or when its type is not in resolvedTypes.
     */
    private Map<String, String> collectAll() {
        Map<String, String> map;
        // Held across the whole collection so markResolved on another thread cannot change
        // resolvedTypes while it is being iterated.
        synchronized (resolvedTypes) {
            map = collectValues(resolvedTypes);
        }
        if (!resolvedParams.isEmpty()) {
            for (Map.Entry<String, String> next : resolvedParams.entrySet()) {
                if (next.getKey() != null && !map.containsKey(next.getKey())) {
                    map.put(next.getKey(), next.getValue());
                }
            }
        }
        return map;
    }

    /**
     * True while OAID or GAID is still in unresolvedTypes; OAID leaves on its first fetch, and
     * GAID only once it returns a non-empty id.
     */
    private boolean hasUnresolved() {
        synchronized (resolvedTypes) {
            return !unresolvedTypes.isEmpty();
        }
    }

    /**
     * On success only, keeps the map in memory and in preferences and sets both bound flags; a
     * failed response changes nothing, so the next startBinding sends again.
     */
    private void onBindResponse(Map bindMap, BaseResponse response) throws Exception {
        if (response.isSuccess()) {
            this.cachedBinding = bindMap;
            bound.set(true);
            SafePreferences.putEncodedString(BIND_CACHE_KEY, JsonUtils.toJson(bindMap));
            SafePreferences.putBoolean(BIND_ONCE_KEY, true);
        }
    }

    /**
     * Reports the map to the SDK, then posts it only when it is non-empty and a Kochava device id
     * has been resolved; otherwise it emits nothing. Requests are spaced by THROTTLE_SECONDS: a
     * call 2000 ms after the last one schedules startBinding again in 5000 ms and emits nothing,
     * and that later run returns early if a binding has succeeded meanwhile.
     */
    private ObservableSource<BaseResponse> sendBind(Map<String, String> map) throws Exception {
        reportBindings(map);
        if (!map.isEmpty() && resolvedParams.containsKey(typeKeys.get(TYPE_KOCHAVA_ID))) {
            long now = SystemClock.elapsedRealtime();
            long waitMs = TimeUnit.SECONDS.toMillis((long) THROTTLE_SECONDS);
            if (now - this.lastProbeTime < waitMs) {
                TaskPoster.postToPosterDelayed(this::startBinding, waitMs);
                return Observable.empty();
            }
            // Set before the request, so the gap is measured from the attempt, not from the
            // response.
            this.lastProbeTime = now;
            Map<String, String> map1 = collectDeviceInfo(typeGroups);
            return ApiClient.getInstance()
                    .reportKochavaDevice(map, map1)
                    .doOnNext(response -> onBindResponse(map, response));
        }
        return Observable.empty();
    }

    /**
     * Puts the details of one group into receiver under the group's base plus an offset and
     * returns true; a type that is not a group returns false. Telephony and Wi-Fi failures are
     * swallowed inside, so values put before the failure stay.
     */
    private boolean collectByType(final Map<Integer, String> receiver, final int type) {
        if (type == TYPE_WEB_AGENT) {
            // Web agent
            receiver.put(type + 1, WebSettings.getDefaultUserAgent(FobApp.getAppContext().getApplicationContext()));
        } else if (type == TYPE_BUILD) {
            // Build info
            receiver.put(type + 1, Build.BOARD);
            receiver.put(type + 2, Build.BOOTLOADER);
            receiver.put(type + 3, Build.BRAND);
            receiver.put(type + 4, Build.VERSION.CODENAME);
            receiver.put(type + 5, Build.CPU_ABI);
            receiver.put(type + 6, Build.CPU_ABI2);
            receiver.put(type + 7, Build.DEVICE);
            receiver.put(type + 8, Build.DISPLAY);
            receiver.put(type + 9, Build.FINGERPRINT);
            receiver.put(type + 10, Build.HARDWARE);
            receiver.put(type + 11, Build.HOST);
            receiver.put(type + 12, Build.ID);
            receiver.put(type + 13, Build.VERSION.INCREMENTAL);
            receiver.put(type + 14, Build.MANUFACTURER);
            receiver.put(type + 15, Build.MODEL);
            receiver.put(type + 16, Build.PRODUCT);
            receiver.put(type + 17, Build.VERSION.RELEASE);
            receiver.put(type + 18, String.valueOf(Build.VERSION.SDK_INT));
            receiver.put(type + 19, Build.SERIAL);
            receiver.put(type + 20, Build.TAGS);
            receiver.put(type + 21, Build.TYPE);
            receiver.put(type + 22, Build.USER);
        } else {
            try {
                if (type == TYPE_TELEPHONY) {
                    TelephonyManager tm = (TelephonyManager) FobApp.getAppContext().getApplicationContext()
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    receiver.put(type + 1, tm.getNetworkCountryIso());
                    receiver.put(type + 2, tm.getNetworkOperator());
                    receiver.put(type + 3, tm.getNetworkOperatorName());
                    receiver.put(type + 4, String.valueOf(tm.getPhoneType()));
                    receiver.put(type + 5, tm.getSimCountryIso());
                    receiver.put(type + 6, tm.getSimOperator());
                    receiver.put(type + 7, tm.getSimOperatorName());
                    receiver.put(type + 8, String.valueOf(tm.getSimState()));
                } else if (type == TYPE_WIFI) {
                    WifiManager wm = (WifiManager) FobApp.getAppContext().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    // Lint's missing-permission check is suppressed here; any exception from this
                    // call is caught below.
                    @SuppressLint("MissingPermission")
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null) {
                        receiver.put(type + 1, info.getBSSID());
                        receiver.put(type + 2, info.getMacAddress());
                        receiver.put(type + 3, String.valueOf(info.getNetworkId()));
                        receiver.put(type + 4, info.getSSID());
                    }
                } else {
                    return false;
                }
            } catch (final Throwable ignored) {
            }
        }
        return true;
    }

    /**
     * For OAID, GAID and Android id, returns the cached value or fetches one, caching it and
     * marking it resolved only when non-empty; other types are fetched on every call. The result,
     * or its absence, is mirrored into resolvedParams under the type's key. An exception from
     * fetchValue propagates and leaves resolvedParams untouched.
     */
    public String resolveValue(@NonNull Context context, @ValueType int type) throws Throwable {
        String value = null;
        if (cachedTypes.contains(type)) {
            value = cachedValues.get(type);
            if (value == null) {
                value = fetchValue(context, type);
                if (!TextUtils.isEmpty(value)) {
                    cachedValues.put(type, value);
                    markResolved(type);
                }
            }
        } else {
            value = fetchValue(context, type);
        }
        String key = typeKeys.get(type);
        if (key != null) {
            if (value == null) {
                resolvedParams.remove(key);
            } else {
                resolvedParams.put(key, value);
            }
        }
        return value;
    }

    /**
     * The persisted flag marks this as bound only provisionally. verifyBinding checks the binding
     * held in memory, or the stored one, and may clear the flag, in which case the identifiers are
     * collected and sent again.
     */
    public void startBinding() {
        if (bound.get()) {
            return;
        }
        // When a binding map is available, verifyBinding compares it with itself and it stays
        // bound; only a missing map resets bound and lets the send go ahead.
        if (SafePreferences.get(BIND_ONCE_KEY, false)) {
            bound.set(true);
            verifyBinding(cachedBinding != null ? cachedBinding : loadCachedBinding());
            if (bound.get()) {
                return;
            }
        }

        // Collects every identifier on the io scheduler and passes it to sendBind; the chain is
        // finished through RxErrorUtils.noopSingleTransformer.
        deferValues(allTypes)
                .compose(RxSchedulers.ioToIo())
                .flatMap(this::sendBind)
                .as(RxErrorUtils.noopSingleTransformer());
    }

    /**
     * Looks up one identifier with no caching. OAID gives null and is marked resolved, so it stops
     * counting as pending. The Kochava id comes from the SDK only when that SDK is an
     * AttributionTracker. GAID, Android id and device id are lowercased with Locale.ROOT, so a
     * change of case alone does not alter the bound map.
     */
    protected String fetchValue(@NonNull Context context, @ValueType int type) throws Throwable {
        String value = null;
        switch (type) {
            case TYPE_OAID:
                markResolved(type);
                break;
            case TYPE_GAID:
                // Queries Play services and may block; exceptions propagate to the caller of
                // resolveValue.
                AdvertisingIdClient.Info ai = AdvertisingIdClient.getAdvertisingIdInfo(context);
                value = ai.getId();
                if (value != null) {
                    value = value.toLowerCase(Locale.ROOT);
                }
                break;
            case TYPE_KOCHAVA_ID:
                AttributionSdk attrSdk = InstallAttribution.getInstance();
                if (attrSdk instanceof AttributionTracker) {
                    value = attrSdk.getChannel();
                }
                break;
            case TYPE_ANDROID_ID:
                value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toLowerCase(Locale.ROOT);
                break;
            case TYPE_UUID:
                value = DeviceIdUtils.getDeviceId(context).toLowerCase(Locale.ROOT);
                break;
            default:
                markResolved(type);
                break;
        }
        return value;
    }

    @NonNull
    public Bundle buildErrorBundle(Throwable error) {
        Bundle bundle = new Bundle();
        error = RxErrorUtils.unwrapThrowable(error);
        Class<? extends Throwable> exClass = error.getClass();
        bundle.putString("ex", exClass.getSimpleName());
        String msg = error.getMessage();
        if (msg != null) {
            bundle.putString("ex_msg", msg);
        }
        error = error.getCause();
        if (error != null) {
            exClass = error.getClass();
            bundle.putString("ex_cause", exClass.getSimpleName());
            msg = error.getMessage();
            if (msg != null) {
                bundle.putString("ex_cause_msg", msg);
            }
        }
        return bundle;
    }

    /**
     * Moves a type from unresolvedTypes to resolvedTypes; a type that is not pending, including
     * one already moved, is left alone.
     */
    private void markResolved(@ValueType int type) {
        synchronized (resolvedTypes) {
            if (unresolvedTypes.remove(type)) {
                resolvedTypes.add(type);
            }
        }
    }

    /**
     * Reports the values known now at once. While OAID or GAID is pending, it then collects every
     * type in the background and reports again, which can move them into resolvedTypes for later
     * calls.
     */
    public void reportAndSync() {
        reportBindings(collectAll());
        if (hasUnresolved()) {
            queryBindings(this::reportBindings);
        }
    }

    /**
     * Returns the value set through setTarget if there is one. Otherwise ts gives the current
     * server time, tl the time-zone id, and sp and tu their persisted values; every other key,
     * including null, gives an empty string.
     */
    public String getTarget(String key) {
        String targetKey;
        if (key == null) {
            return "";
        }
        String value = targets.get(key);
        if (value != null) {
            return value;
        }
        switch (key) {
            case KEY_TS:
                return String.valueOf(ServerTimeUtils.getCurrentTime());
            case KEY_TL:
                return AppUtils.getTimeZoneId();
            case KEY_SP:
            case KEY_TU:
                targetKey = TARGET_KEY_PREFIX + key;
                value = SafePreferences.get(targetKey, "");
                return value != null ? value : "";
            default:
                break;
        }
        return "";
    }

    /**
     * Stores the value uppercased, with null becoming empty. For tu and sp a non-empty value is
     * also persisted, while an empty one is replaced by the persisted value, so clearing keeps the
     * last one. key must not be null, as ConcurrentHashMap rejects null keys. Only a changed ip
     * asks ApiConfigManager to refresh: setting "us" after "US" stores "US" again and triggers
     * nothing.
     */
    public void setTarget(String key, String value) {
        if (KEY_TU.equals(key) || KEY_SP.equals(key)) {
            String preKey = TARGET_KEY_PREFIX + key;
            if (TextUtils.isEmpty(value)) {
                value = SafePreferences.get(preKey, "");
            } else {
                value = value.toUpperCase(Locale.ROOT);
                SafePreferences.putString(preKey, value);
            }
        }
        if (value == null) {
            value = "";
        } else {
            value = value.toUpperCase(Locale.ROOT);
        }
        String origin = targets.put(key, value);
        if (KEY_IP.equals(key)) {
            if (!TextUtils.equals(origin, value)) {
                ApiConfigManager.getInstance().maybeRefresh();
            }
        }
    }

    @Nullable
    public Pair<String, String> findFirstTarget() {
        String[] keys = {KEY_IP, KEY_TPN, KEY_TS, KEY_ATTR, KEY_SP, KEY_TL};
        for (String key : keys) {
            String value = getTarget(key);
            if (!TextUtils.isEmpty(value) && !"unknown".equalsIgnoreCase(value)) {
                return new Pair<>(key, value.toUpperCase(Locale.ROOT));
            }
        }
        return null;
    }

    /**
     * Reports the values known now, then starts binding unless a bound map is already held in
     * memory.
     */
    public void start() {
        reportBindings(collectAll());
        if (cachedBinding == null) {
            startBinding();
        }
    }

    /**
     * Source-only marker that lets lint check int arguments against the five identifier codes.
     */
    @IntDef({TYPE_OAID, TYPE_GAID, TYPE_KOCHAVA_ID, TYPE_ANDROID_ID, TYPE_UUID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValueType {
    }
}
