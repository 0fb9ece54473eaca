/*
 * Holds the app-wide configuration singleton that merges server settings, locally saved snapshots
 * and per-user preference toggles. getAppInfo prefers the last fetched remote AppInfo. Failing
 * that, it lazily builds one from the saved local snapshot merged with the last sync data.
 * fetchAppInfo feeds onAppInfoLoaded, which publishes the result, persists a filtered copy, posts
 * an event and updates dependent managers. Rule info, IP and region data, push limits,
 * notification and update dialogs hang off the same instance. Refresh batches share one
 * CompositeDisposable, so starting a new batch disposes the previous one.
 */
package com.melnovio.common.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.ToastUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.DnsManager;
import com.melnovio.common.api.LineConfig;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.entity.RemoteField;
import com.melnovio.common.api.entity.SnsConfig;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.pay.entity.LinkInfo;
import com.melnovio.common.pay.entity.OfficalPaymentInfo;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.DialogUtils;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.utils.ServerDateUtils;

import support.SupportManager;

import app.connect.model.ConfigSource;
import app.executor.TaskPoster;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.observers.LambdaObserver;

import org.greenrobot.eventbus.EventBus;

import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AppConfigManager {

    private static final String PRIVACY_DIALOG_SHOWN_KEY = "isShowPrivacyDialog";

    /**
     * These toggle keys have the current user id appended when read or written, so each account
     * keeps its own value.
     */
    private static final String KILL_SWITCH_KEY = "KEY_KILL_SWITCH";
    private static final String EXPERIMENT_CORE_KEY = "KEY_EXPERIMENT_CORE";
    private static final String UDP_RELAY_KEY = "KEY_UDP_RELAY";
    private static final String SHOW_LINES_KEY = "KEY_SHOW_LINES";
    private static final String USE_TEST_TROJAN_KEY = "KEY_USE_TEST_TROJAN";
    private static final String SELECT_LANGUAGE_KEY = "KEY_SELECT_LANGUAGE";

    /**
     * Proxy-app keys are prefixed with the current user id rather than suffixed.
     */
    private static final String DIS_PROXY_APP_KEY = "KEY_DIS_PROXY_APP";
    private static final String PROXY_APP_ENABLE_KEY = "KEY_PROXY_APP_ENABLE";
    private static final String PROXY_APP_ALL_KEY = "KEY_PROXY_APP_ALL";

    private static final String LAST_UPDATE_SHOW_KEY = "LAST_UPDATE_SHOW";

    private static final String GUIDE_SHOW_KEY = "IS_GUIDE_SHOW";

    /**
     * Only read; KEY_INSTALL_MILLIS_V0 is the one written with wall-clock time on first run (see
     * initInstallMillis).
     */
    private static final String INSTALL_MILLIS_KEY = "KEY_INSTALL_MILLIS";
    private static final String INSTALL_MILLIS_V0_KEY = "KEY_INSTALL_MILLIS_V0";

    private static final String USER_REGION_KEY = "KEY_USER_REGION";
    private static final String USER_REG_REGION_KEY = "KEY_USER_REG_REGION";
    private static final String USER_QCONN_INDEX_KEY = "KEY_USER_QCONN_INDEX";
    private static final String USER_LAST_GP_CONCURRENCY_KEY = "KEY_USER_LAST_GP_CONCURRENCY";
    private static final String USER_LAST_SYNC_DATA_KEY = "KEY_USER_LAST_SYNC_DATA";
    private static final String APP_LOCAL_KEY = "KEY_APP_LOCAL";

    /**
     * Written as 6 on save; loadLocalAppInfo reads the local snapshot only when this equals 6.
     */
    private static final String APP_LOCAL_INFO_VERSION_KEY = "KEY_APP_LOCAL_INFO_VERSION";

    /**
     * JSON map of push id to completion count, used by tryShowPush when maxCompletes is positive.
     */
    private static final String PUSH_COMPLETES_KEY = "KEY_PUSH_COMPLETES";

    /**
     * Built on demand by getAppInfo and set to null by saveAppInfoLocal and setLastSyncData, so
     * the next build picks up new stored data.
     */
    private AppInfo localAppInfo;
    /**
     * Set only by onAppInfoLoaded; while non-null, getAppInfo returns it and ignores the local
     * copy.
     */
    private volatile AppInfo remoteAppInfo;
    private volatile boolean remoteLoaded;
    /**
     * Raw sync string loaded from preferences; setLastSyncData compares against it to skip
     * unchanged writes.
     */
    private volatile String lastSyncData;

    /**
     * Last accepted IP info; getIpInfo substitutes an empty IpInfo while this is null.
     */
    private IpInfo ipInfo;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile AppConfigManager instance;

    /**
     * Null until fetchRuleInfo stores a result, so the rule-based getters return empty results
     * before then.
     */
    private volatile RuleInfo ruleInfo;

    /**
     * First enabled LineConfig parsed by getCachedConfig; once set it is returned without
     * reparsing.
     */
    private LineConfig configCache;

    private LinkInfo linkInfo;

    /**
     * Maps page url to jscode; rebuilt from scratch on each app info load.
     */
    private final Map<String, String> snsJsCodes = new HashMap<>();

    private boolean leaveApp;

    private boolean goToChat = false;

    private boolean enabledByDefault = true;

    private boolean allowRegion = true;

    /**
     * Starts at VpnState.socksPort and grows by one per addLocalPort call; nothing here resets it.
     */
    @Deprecated
    private int localPort = VpnState.socksPort;

    /**
     * Text produced by resolveHost on a background task; empty until that has run once.
     */
    private String hostCheckResult = "";

    private String extraInfo = "";

    /**
     * Double-checked locking; the first call also runs the constructor's install-time bookkeeping.
     */
    public static AppConfigManager getInstance() {
        if (instance == null) {
            synchronized (AppConfigManager.class) {
                if (instance == null) {
                    instance = new AppConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a fresh default AppInfo without creating the singleton when none exists yet; once
     * the instance exists this is the same as getAppInfo.
     */
    @NonNull
    public static AppInfo getAppInfoOrDefault() {
        if (instance == null) {
            synchronized (AppConfigManager.class) {
                if (instance == null) {
                    return new AppInfo();
                }
            }
        }
        return instance.getAppInfo();
    }

    private AppConfigManager() {
        // Called for its side effect: on a first run it records the current time under the V0 key;
        // the return value is dropped.
        this.initInstallMillis();
    }

    /**
     * True only for the primary flavor when the user region appears in huawei_notice_country.
     */
    public boolean isShowNewNav() {
        return SupportManager.isPrimaryFlavor() && this.matchesHuaweiNoticeCountry();
    }

    @Deprecated
    public boolean isLegacyFeatureEnabled() {
        return true;
    }

    public boolean isHuaweiNoticeActive() {
        return SupportManager.isSecondaryFlavor() && this.matchesHuaweiNoticeCountry();
    }

    /**
     * Plain substring test against the configured region list, case-sensitive. A "*" anywhere
     * enables every region, for example "*" returns true even with no saved region. With "RU,UZ"
     * and region "UZ" it is true; an empty list or empty region gives false.
     */
    public boolean isSecondaryQualityRegion() {
        AppInfo info = this.getAppInfo();
        String secondary_quality_src_regions = info.secondary_quality_src_regions;
        if (TextUtils.isEmpty(secondary_quality_src_regions)) {
            return false;
        }
        if (secondary_quality_src_regions.contains("*")) {
            return true;
        }

        String region = this.getUserRegion();
        if (TextUtils.isEmpty(region)) {
            return false;
        }
        return secondary_quality_src_regions.contains(region);
    }

    /**
     * Case-insensitive containment: list "ru,by" with region "RU" matches. Any error while reading
     * config counts as no match.
     */
    private boolean matchesHuaweiNoticeCountry() {
        try {
            AppInfo appInfo = this.getAppInfo();
            String filterCountry = appInfo.huawei_notice_country;
            if (filterCountry == null || TextUtils.isEmpty(filterCountry)) {
                return false;
            }
            String countryCode = this.getUserRegion();
            if (TextUtils.isEmpty(countryCode)) {
                return false;
            }
            return filterCountry.toUpperCase(Locale.ROOT).contains(countryCode.toUpperCase(Locale.ROOT));
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setLeaveApp(boolean leaveApp) {
        this.leaveApp = leaveApp;
    }

    /**
     * Resolves in order: the remote copy, the cached local copy, then a new local copy built under
     * the lock. The lock re-checks so only one thread builds it. Only the thread that built it
     * posts the change event, outside the lock.
     */
    @NonNull
    public AppInfo getAppInfo() {
        AppInfo remote = this.remoteAppInfo;
        if (remote != null) {
            return remote;
        }
        AppInfo appInfo = this.localAppInfo;
        if (appInfo != null) {
            return appInfo;
        }
        synchronized (this) {
            appInfo = this.localAppInfo;
            if (appInfo != null)  return appInfo;
            appInfo = new AppInfo();
            // Fills fields from preferences and swallows every failure, so the result may stay at
            // AppInfo defaults.
            this.loadLocalAppInfo(appInfo);
            // ApiConfigManager is updated before the object is published to other threads through
            // localAppInfo.
            ApiConfigManager.getInstance().applyAppInfo(appInfo);
            this.localAppInfo = appInfo;
        }
        EventBus.getDefault().post(new ReservedTypes.ReservedTypeA());
        return appInfo;
    }

    /**
     * A pending count above zero means a fetch was started but has not succeeded yet, so it is
     * retried with a forced fetch. Otherwise app info is loaded only when no remote copy exists.
     * Goods view and rule info are added only when missing. runAll then starts them as one batch.
     */
    public void refreshConfig() {
        AnalyticsLogger.getInstance().reportAndSync();
        ArrayList<Observable<?>> sources = new ArrayList<>();
        boolean hasPending;
        synchronized (this) {
            hasPending = this.pendingRequests > 0;
        }
        if (hasPending) {
            sources.add(fetchAppInfo());
        } else if (this.remoteAppInfo == null) {
            sources.add(this.loadAppInfo());
        }
        int group = UserManager.getInstance().getDeviceGroup();
        Observable<GoodsView> goodsViewObservable = GoodsPlanManager.getInstance().getGoodsViewIfAbsent(group);
        if (goodsViewObservable != null) {
            sources.add(goodsViewObservable);
        }
        if (this.ruleInfo == null) {
            sources.add(this.loadRuleInfo());
        }
        if (!sources.isEmpty()) {
            this.runAll(sources);
        }
    }

    public Observable<AppInfo> loadAppInfo() {
        final AppConfigManager self = this;
        // The just(1).flatMap wrapper defers the cache check to subscription time, so a result
        // arriving after assembly is still seen.
        return Observable.just(1).flatMap(integer -> self.loadAppInfoOrFetch(integer));
    }

    /**
     * Forces both fetches regardless of cache; failures while assembling are reported to analytics
     * instead of thrown.
     */
    public void fetchAll() {
        try {
            this.subscribeSources(this.fetchAppInfo(), this.fetchRuleInfo());
        } catch (Throwable e) {
            AnalyticsLogger.getInstance().recordException2(e);
        }
    }

    /**
     * Zero means no fetch has succeeded yet. Example: maxAge 600000, last success at 1000000 and
     * now 1700000 gives 700000 > 600000, so it refetches.
     */
    public void refreshIfStale(long maxAge) {
        if (this.lastFetchElapsed == 0 || SystemClock.elapsedRealtime() - this.lastFetchElapsed > maxAge) {
            this.fetchAll();
        }
    }

    /**
     * App info is always refetched, rule info only when absent; both subscriptions belong to the
     * caller's composite, not to the shared batch.
     */
    public void subscribeRefresh(CompositeDisposable composite) {
        composite.add(this.fetchAppInfo().compose(RxSchedulers.ioToIo())
                .as(RxErrorUtils.noopSingleTransformer()));
        composite.add(this.loadRuleInfo().compose(RxSchedulers.ioToIo())
                .as(RxErrorUtils.noopSingleTransformer()));
    }

    public boolean isNotLeaving() {
        return !this.leaveApp;
    }

    public void setSelectLanguage(String targetCountry) {
        PrefsUtils.put(SELECT_LANGUAGE_KEY, targetCountry);
    }

    /**
     * Falls back to the device country when the user never chose one.
     */
    public String getSelectLanguage() {
        return (String) PrefsUtils.get(SELECT_LANGUAGE_KEY, AppUtils.getCountry());
    }

    public boolean isGuideShown() {
        return (Boolean) PrefsUtils.get(GUIDE_SHOW_KEY, false);
    }

    public void setGuideShown() {
        PrefsUtils.put(GUIDE_SHOW_KEY, true);
    }

    public void setPrivacyDialogShown() {
        PrefsUtils.put(PRIVACY_DIALOG_SHOWN_KEY, Boolean.TRUE);
    }

    @Deprecated
    public void setTestTrojan(boolean useTest) {
    }

    public void setShowLines(boolean showLines) {
        PrefsUtils.put(SHOW_LINES_KEY + UserManager.getInstance().getUserId(), showLines);
    }

    public boolean isShowLines() {
        return (Boolean) PrefsUtils.get(SHOW_LINES_KEY + UserManager.getInstance().getUserId(), false);
    }

    @Deprecated
    public void setTestServer(boolean useTest) {
    }

    /**
     * Only shifts the in-memory port; the new value is not persisted.
     */
    public void addLocalPort() {
        localPort += 1;
        LogUtils.i("addLocalPort port => " + localPort);
    }

    @Deprecated
    public int getLocalPort() {
        LogUtils.i("getLocalPort port => " + localPort);
        return localPort;
    }

    public void setProxyAppAll(boolean isProxyAppAll) {
        PrefsUtils.put(UserManager.getInstance().getUserId() + PROXY_APP_ALL_KEY, isProxyAppAll);
    }

    /**
     * Defaults to true, so all apps go through the proxy until the user changes it.
     */
    public Boolean getProxyAppAll() {
        return (Boolean) PrefsUtils.get(UserManager.getInstance().getUserId() + PROXY_APP_ALL_KEY, true);
    }

    public void setProxyAppEnabled(boolean isEnabled) {
        PrefsUtils.put(UserManager.getInstance().getUserId() + PROXY_APP_ENABLE_KEY, isEnabled);
    }

    public Boolean isProxyAppEnabled() {
        return (Boolean) PrefsUtils.get(UserManager.getInstance().getUserId() + PROXY_APP_ENABLE_KEY, false);
    }

    /**
     * Stored as a JSON array under the user-prefixed key; getDisProxyApps reads it back as a set.
     */
    public void setDisProxyApps(Collection<String> packageNames) {
        PrefsUtils.put(UserManager.getInstance().getUserId() + DIS_PROXY_APP_KEY, JsonUtils.toJson(packageNames));
    }

    /**
     * Returns a new empty set for a missing value, unparsable JSON or a null parse, so callers can
     * add to the result.
     */
    @NonNull
    public Set<String> getDisProxyApps() {
        String packages = (String) PrefsUtils.get(UserManager.getInstance().getUserId() + DIS_PROXY_APP_KEY, "");
        if (TextUtils.isEmpty(packages)) {
            return new HashSet<>();
        }
        try {
            Set<String> outList = JsonUtils.fromJson(packages, new TypeToken<HashSet<String>>() {
            }.getType());
            if (outList != null) {
                return outList;
            } else {
                return new HashSet<>();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return new HashSet<>();
        }
    }

    /**
     * Null means the per-app feature is off, which callers can tell apart from an enabled but
     * empty selection.
     */
    @Nullable
    public Set<String> getProxyAppsIfEnabled() {
        return this.isProxyAppEnabled() ? this.getDisProxyApps() : null;
    }

    /**
     * Union of the rule's direct apps and, when the per-app feature is on, the user's chosen apps;
     * the set drops duplicates between the two.
     */
    @NonNull
    private Set<String> getDirectProxyApps() {
        Set<String> disProxyApps = new HashSet<>();
        RuleInfo rule = this.ruleInfo;
        if (rule != null && rule.getApp() != null) {
            List<String> direct = rule.getApp().getDirect();
            if (CollectionUtils.isNotEmpty(direct)) {
                disProxyApps.addAll(direct);
            }
        }
        Set<String> proxyApps = this.getProxyAppsIfEnabled();
        if (proxyApps != null && !proxyApps.isEmpty()) {
            disProxyApps.addAll(proxyApps);
        }
        return disProxyApps;
    }

    public List<String> getDirectAppList() {
        return new ArrayList<>(this.getDirectProxyApps());
    }

    /**
     * Each package is followed by a comma, so {a, b} yields "a,b," in set order; no packages
     * yields "".
     */
    public String getDirectAppsString() {
        Set<String> packageNames = this.getDirectProxyApps();
        if (packageNames.isEmpty()) {
            return "";
        }
        StringBuilder apps = new StringBuilder();
        for (String packageName : packageNames) {
            apps.append(packageName).append(",");
        }
        return apps.toString();
    }

    /**
     * Hides the rule's direct apps from the installed-app list; null is passed when no rule info
     * is loaded yet.
     */
    public List<ThirdAppInfo> getThirdAppInfos() {
        RuleInfo rule = this.ruleInfo;
        List<String> directApps = null;
        if (rule != null && rule.getApp() != null) {
            directApps = rule.getApp().getDirect();
        }
        return BaseApp.getAppListCache().getThirdAppInfosExcluding(directApps);
    }

    @SuppressLint("CheckResult")
    public void initCheckResult() {
    }

    public void setUdpRelay(boolean value) {
        PrefsUtils.put(UDP_RELAY_KEY + UserManager.getInstance().getUserId(), value);
    }

    public boolean isUdpRelayEnabled() {
        // Until the user sets a value, the server's is_ss_udp_relay is the default.
        return (Boolean) PrefsUtils.get(UDP_RELAY_KEY + UserManager.getInstance().getUserId(), getAppInfo().is_ss_udp_relay);
    }

    /**
     * The local snapshot counts only when the stored version is 6, and the sync data only when its
     * working_ver is 6. With both, remote keys overlay the local JSON and the merge result is
     * parsed, falling back to the local object. With only one, that one is used; with neither, the
     * target keeps its defaults. Only the fields copied by mergeRemoteConfig reach the target.
     */
    private void loadLocalAppInfo(@NonNull AppInfo localAppInfo) {
        try {
            /*检测本地化检测配置版本*/
            Integer version = SafePreferences.get(APP_LOCAL_INFO_VERSION_KEY, 0);
            String localGson = null;
            AppInfo local = null;
            /*只读取最新版本*/
            if (version != null && version == 6) {
                localGson = SafePreferences.getDecodedString(APP_LOCAL_KEY);
                local = parseAppInfo(localGson);
            }

            /*检测远程线上配置版本*/
            this.lastSyncData = SafePreferences.getDecodedString(USER_LAST_SYNC_DATA_KEY);
            AppInfo remote = parseAppInfo(this.lastSyncData);
            if (remote != null && remote.working_ver != null && remote.working_ver == 6) {
                if (local == null) {
                    this.mergeRemoteConfig(localAppInfo, remote);
                    return;
                }
                // Local JSON is the base and sync data overrides it, following the per-type rules
                // in mergeJson.
                String localJson = this.mergeJson(localGson, this.lastSyncData);
                remote = parseAppInfo(localJson);
                if (remote == null) {
                    remote = local;
                }
                this.mergeRemoteConfig(localAppInfo, remote);
                return;
            }
            if (local != null) {
                this.mergeRemoteConfig(localAppInfo, local);
            }
        } catch (Throwable ignore) {

        }
    }

    /**
     * Null for empty input or JSON that fails to parse, so callers can treat both alike.
     */
    @Nullable
    private AppInfo parseAppInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JsonUtils.fromJson(json, AppInfo.class);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Overlays remote keys onto the local tree one level deep; nested objects are replaced whole,
     * not merged. A remote value is taken when the key is missing or null locally, when both are
     * arrays, or when it matches the local kind or is null. Other type mismatches keep the local
     * value. Example: local {"a":1,"b":[1]} and remote {"a":"x","b":{}} give {"a":"x","b":[1]}.
     */
    private String mergeJson(String localJson, String remoteJson) {
        JsonObject localTree;
        JsonObject remoteTree;
        try {
            localTree = JsonUtils.fromJson(localJson, JsonObject.class);
            remoteTree = JsonUtils.fromJson(remoteJson, JsonObject.class);
        } catch (Throwable ignore) {
            // If either side fails to parse, the local string is returned unchanged.
            return localJson;
        }
        for (Map.Entry<String, JsonElement> source : remoteTree.entrySet()) {
            String key = source.getKey();
            JsonElement remoteValue = source.getValue();
            if (!localTree.has(key)) {
                localTree.add(key, remoteValue);
                continue;
            }
            JsonElement localValue = localTree.get(key);
            if (localValue.isJsonNull()) {
                localTree.add(key, remoteValue);
                continue;
            }
            if (localValue.isJsonArray() && remoteValue.isJsonArray()) {
                localTree.add(key, remoteValue);
                continue;
            }
            if (localValue.isJsonObject()) {
                if (remoteValue.isJsonObject() || remoteValue.isJsonNull()) {
                    localTree.add(key, remoteValue);
                    continue;
                }
            } else if (localValue.isJsonPrimitive()) {
                if (remoteValue.isJsonPrimitive() || remoteValue.isJsonNull()) {
                    localTree.add(key, remoteValue);
                    continue;
                }
            }
        }
        return localTree.toString();
    }

    private void saveAppInfoLocal(AppInfo appInfo) {
        try {
            // The exclusion strategy keeps only @RemoteField data, so the stored snapshot holds
            // just that subset.
            String encoded = new GsonBuilder().addSerializationExclusionStrategy(new AnnotationExclusionStrategy(RemoteField.class)).create().toJson(appInfo);
            SafePreferences.putEncodedString(APP_LOCAL_KEY, encoded);
            SafePreferences.putInt(APP_LOCAL_INFO_VERSION_KEY, 6);
            String userRegion = this.getUserRegion();
            if (!TextUtils.isEmpty(userRegion)) {
                // A changed config may change pre_qc_supports, so the saved region is checked
                // against it again.
                this.updateQconnIndex(userRegion);
            }
            // Drops the cached local copy so a later rebuild reads the snapshot just written.
            this.localAppInfo = null;
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        // Runs even when saving failed, because it sits outside the try block. The nav flag is
        // stored as 0 or 1, and a change from 0 to 1 resets the nav dialog counter so the dialog
        // can show twice again.
        int lastValue = SafePreferences.getInt(NAV_LAST_VALUE_KEY, 0);
        int newValue = this.isShowNewNav() ? 1 : 0;
        if (newValue != lastValue) {
            SafePreferences.putInt(NAV_LAST_VALUE_KEY, newValue);
        }
        if (newValue != 0 && lastValue == 0) {
            this.resetNavDialogTimes();
        }
    }

    /**
     * Whitelist filter for Gson serialization: a field is written only when it or its declaring
     * class carries the given annotation.
     */
    private static class AnnotationExclusionStrategy implements ExclusionStrategy {

        private final Class<? extends Annotation> annotationType;

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass().getAnnotation(this.annotationType) == null && f.getAnnotation(this.annotationType) == null;
        }

        private AnnotationExclusionStrategy(Class<? extends Annotation> annotationType) {
            this.annotationType = annotationType;
        }
    }

    public String getHostCheckResult() {
        return hostCheckResult;
    }

    /**
     * Runs resolveHost on TaskPoster, off the caller's thread, because it performs a DNS lookup.
     */
    public void resolveHostAsync() {
        final AppConfigManager self = this;
        TaskPoster.postRunnable(() -> self.resolveHost());
    }

    /**
     * Builds a one-line diagnostic: "host/empty" with no host, the host itself for an IP literal,
     * otherwise "host / result: " followed by each resolved address and ", ", or "empty". An
     * UnknownHostException text is appended instead of being thrown.
     */
    private void resolveHost() {
        StringBuilder sb = new StringBuilder();
        try {
            String host = BestUrlManager.getHost();
            if (TextUtils.isEmpty(host)) {
                sb.append("host/empty");
            } else if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                sb.append(host);
            } else {
                sb.append(host);
                sb.append(" / result: ");
                LogUtils.i("get host = > " + host + " dns");
                List<InetAddress> addresses = DnsManager.getInstance().lookup(host);
                if (CollectionUtils.isNotEmpty(addresses)) {
                    for (InetAddress item : addresses) {
                        if (item != null) {
                            sb.append(item.getHostAddress());
                            sb.append(", ");
                        }
                    }
                } else {
                    sb.append("empty");
                }
            }
        } catch (UnknownHostException e) {
            LogUtils.w("UnknownHostException e => " + e);
            sb.append(e.toString());
        }
        hostCheckResult = sb.toString();
    }

    /**
     * Skipped for non-account users; the request is tied to the activity lifecycle through RxLife.
     */
    public void checkNotifications(AppCompatActivity activity) {
        if (!UserManager.getInstance().isAccountLogin()) {
            return;
        }
        final AppConfigManager self = this;
        ApiClient.getInstance().getNotifications().as(RxLife.as(activity))
                .subscribe(RxErrorUtils.createObserver(notifications -> self.onNotifications(activity, notifications)));
    }

    private void onNotifications(AppCompatActivity dialogContext, Notifications notifications) throws Exception {
        this.showNotifications(dialogContext, notifications.notifications);
    }

    /**
     * "user_message" entries each open a one-button dialog and are marked read when it is clicked.
     * "upload_log" entries upload logs and are marked read after the upload response. Other types
     * are ignored. Several messages can stack several dialogs.
     */
    @SuppressLint("CheckResult")
    private void showNotifications(final AppCompatActivity dialogContext, final List<Notifications.NotificationInfo> list) {
        if (!CollectionUtils.isNotEmpty(list)) {
            return;
        }
        List<Notifications.NotificationInfo> infos = list;
        for (Notifications.NotificationInfo notify : infos) {
            LogUtils.i("TikApp show NotifyDialog notify = > " + notify);
            if ("user_message".equals(notify.type)) {
                new CommonAlertDialog.Builder(dialogContext)
                        .setSingle()
                        .setTitle(notify.title)
                        .setContent(notify.content)
                        .setSingleListener((dialog, which) -> AppConfigManager.onDismissNotification(notify, dialog, which))
                        .create().show();
            } else if ("upload_log".equals(notify.type)) {
                LogUploader.getInstance().uploadLogs("server")
                        .subscribe(RxErrorUtils.createObserver(response -> AppConfigManager.markNotificationRead(notify, response)));
            }
        }
    }

    /**
     * Closes the dialog before sending the read mark, so the dialog does not wait for the network.
     */
    private static void onDismissNotification(Notifications.NotificationInfo notify, DialogInterface dialog,
                                              int which) {
        dialog.dismiss();
        ApiClient.getInstance().markNotificationRead(notify.id)
                .as(RxErrorUtils.noopSingleTransformer());
    }

    private static void markNotificationRead(Notifications.NotificationInfo notify, BaseResponse response) throws Exception {
        ApiClient.getInstance().markNotificationRead(notify.id)
                .as(RxErrorUtils.noopSingleTransformer());
    }

    /**
     * isAuto separates a background check from a user-requested one; the result is handled in
     * handleUpdate.
     */
    public void checkUpdate(BaseActivity activity, boolean isAuto) {
        final AppConfigManager self = this;
        ApiClient.getInstance().getUpdateInfo(isAuto)
                .as(RxLife.as(activity))
                .subscribe(RxErrorUtils.createObserver(update -> self.handleUpdate(isAuto, activity, update)));

    }

    /**
     * If there is no newer version, only a manual check gets the "newest version" toast. A forced
     * upgrade always shows the blocking dialog, and a manual check always shows the normal one. An
     * automatic non-forced prompt appears at most once per day and records its time. Example:
     * installed 120, offered 121, automatic, last prompt 30 hours ago, so it is due and the dialog
     * shows.
     */
    private void handleUpdate(boolean isAuto, BaseActivity activity, Update update) throws Exception {
        if (update == null) {
            return;
        }
        Update.UpdateInfo info = update.update_info;
        int version = AppUtils.getVersionCode(FobApp.getAppContext());
        if (info == null || version >= info.version) {
            if (!isAuto) {
                ToastUtils.showText(activity, activity.getResources().getString(ResourceIds.StringRes.newest_version));
            }
            return;
        }
        if (info.force_upgrade || !isAuto || this.isUpdateCheckDue()) {
            if (info.force_upgrade) {
                this.showForceUpdateDialog(activity, info.whatsnew);
            } else {
                if (isAuto) {
                    PrefsUtils.put(LAST_UPDATE_SHOW_KEY, System.currentTimeMillis());
                }
                this.showUpdateDialog(activity, info.whatsnew);
            }
        }
    }

    /**
     * A missing timestamp reads as 0, so the first automatic prompt is due at once.
     */
    private boolean isUpdateCheckDue() {
        long lastUpdateAt = (Long) PrefsUtils.get(LAST_UPDATE_SHOW_KEY, 0L);
        return ServerTimeUtils.getCurrentTime() - lastUpdateAt > ONE_DAY_MILLIS;
    }

    /**
     * Pressing Ok opens the official website in a browser only when SupportManager reports no
     * official install.
     */
    private void showForceUpdateDialog(final Context context, String message) {
        DialogUtils.showDialog(context, "Update", message, true, true, "Ok", (dialog, which) -> AppConfigManager.onForceUpdateOk(context, dialog, which));
    }

    private static void onForceUpdateOk(final Context context, MaterialDialog dialog, DialogAction which) {
        if (!SupportManager.isOfficialInstalled(context)) {
            com.melnovio.common.utils.AppUtils.openUrlInBrowser(context, AppConfigManager.getInstance().getAppInfo().offical_website_url);
        }
    }

    private void showUpdateDialog(final Context context, String message) {
        DialogUtils.showDialogWithCancel(context, "Update", message, "Ok", "Cancel", false, (dialog, which) -> AppConfigManager.onUpdateOk(context, dialog, which), (dialog, which) -> AppConfigManager.onUpdateCancel(dialog, which));
    }

    private static void onUpdateOk(final Context context, MaterialDialog dialog, DialogAction which) {
        if (!SupportManager.isOfficialInstalled(context)) {
            com.melnovio.common.utils.AppUtils.openUrlInBrowser(context, AppConfigManager.getInstance().getAppInfo().offical_website_url);
        }
    }

    private static void onUpdateCancel(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    public static MacInfo getMacInfo() {
        return ServerDateUtils.getMacInfo();
    }

    /**
     * Scalar fields are copied even when null in the source. The three lists are copied only when
     * non-empty, so an empty source list keeps the target's value. huawei_notice_country is copied
     * only when non-null.
     */
    private void mergeRemoteConfig(@NonNull AppInfo target, @NonNull AppInfo source) {
        target.trojan_manually_doh = source.trojan_manually_doh;
        target.clash_dns_via_proxy = source.clash_dns_via_proxy;
        target.ss_dns_auto_switch = source.ss_dns_auto_switch;
        target.experiment_always_conn_multi = source.experiment_always_conn_multi;
        target.experiment_clash_for_single = source.experiment_clash_for_single;
        target.request_multi_count = source.request_multi_count;
        target.gp_third_pay_learn_more_url = source.gp_third_pay_learn_more_url;
        target.valid_prpa_pattern = source.valid_prpa_pattern;
        target.valid_prpa_pattern_dst = source.valid_prpa_pattern_dst;
        target.allapp_activity_2023 = source.allapp_activity_2023;
        target.remoteConfigVersion = source.remoteConfigVersion;
        target.protoScenes = source.protoScenes;
        if (source.limit_checks != null && !source.limit_checks.isEmpty()) {
            target.limit_checks = source.limit_checks;
        }
        if (source.mkt_flows != null && !source.mkt_flows.isEmpty()) {
            target.mkt_flows = source.mkt_flows;
        }
        if (source.geo_flows != null && !source.geo_flows.isEmpty()) {
            target.geo_flows = source.geo_flows;
        }
        if (source.huawei_notice_country != null) {
            target.huawei_notice_country = source.huawei_notice_country;
        }
    }

    /**
     * Raised by each fetchAppInfo call at assembly time and set to 0 on success; at
     * Integer.MAX_VALUE it restarts at 1 instead of overflowing.
     */
    private volatile int pendingRequests = 0;
    /**
     * The batch most recently started by subscribeSources; swapping in a new one disposes this.
     */
    private final AtomicReference<CompositeDisposable> pendingDisposable = new AtomicReference<>();
    /**
     * elapsedRealtime of the last successful app info fetch; 0 means none yet. It is unaffected by
     * wall-clock changes.
     */
    private volatile long lastFetchElapsed = 0;

    /**
     * Records the current IP's country as the registration region unless LineManager reports that
     * IP as known; an empty country writes nothing.
     */
    public void saveRegRegionFromIp() {
        IpInfo ipInfo = this.getIpInfo();
        if (!TextUtils.isEmpty(ipInfo.getCountry_code())) {
            if (!LineManager.getInstance().isIpKnown(ipInfo.getIp())) {
                SafePreferences.putString(USER_REG_REGION_KEY, ipInfo.getCountry_code());
            }
        }
    }

    public String getUserRegion() {
        return SafePreferences.get(USER_REGION_KEY, "");
    }

    public String getUserRegRegion() {
        return SafePreferences.get(USER_REG_REGION_KEY, "");
    }

    /**
     * -1 means not yet read from preferences; getQconnIndex loads it lazily.
     */
    private volatile int qconnIndex = -1;

    public boolean isQconnEnabled() {
        return this.getQconnIndex() > 0;
    }

    /**
     * The raw stored value is cached, but SupportManager.normalizeIndex is applied on every read.
     */
    private int getQconnIndex() {
        if (this.qconnIndex < 0) {
            synchronized (this) {
                if (this.qconnIndex < 0) {
                    this.qconnIndex = SafePreferences.get(USER_QCONN_INDEX_KEY, 0);
                }
            }
        }
        return SupportManager.normalizeIndex(this.qconnIndex);
    }

    /**
     * Region codes joined with '&'; membership is tested with a substring check.
     */
    private static final String DEFAULT_QCONN_REGIONS = "RU&UZ&IR&AR&FA";

    /**
     * A normalized index of PUBLIC_MODE_ONE stays fixed. A given country present in the region
     * list sets 1 (case-sensitive). With no country, a listed device country (uppercased) sets 2.
     * A non-match leaves the stored index unchanged. Example: empty pre_qc_supports and country
     * "UZ" match the default list, so 1 is saved.
     */
    private void updateQconnIndex(String country) {
        int index = this.getQconnIndex();
        if (index == PUBLIC_MODE_ONE) {
            return;
        }
        AppInfo cfg = this.getAppInfo();
        String regions = cfg.pre_qc_supports;
        if (TextUtils.isEmpty(regions)) {
            regions = DEFAULT_QCONN_REGIONS;
        }
        Integer resolved;
        if (!TextUtils.isEmpty(country)) {
            resolved = regions.contains(country) ? 1 : null;
        } else {
            country = AppUtils.getCountry();
            if (!TextUtils.isEmpty(country) && regions.contains(country.toUpperCase(Locale.ROOT))) {
                resolved = 2;
            } else {
                resolved = null;
            }
        }
        if (resolved != null) {
            this.qconnIndex = resolved;
            SafePreferences.putObject(USER_QCONN_INDEX_KEY, resolved);
        }
    }

    private static final int CONNECT_MODE_FIRST = 1;
    private static final int CONNECT_MODE_SECOND = 2;
    private static final int CONNECT_MODE_DEFAULT = 0;

    /**
     * Also the default for the three earn ad modes and the index value at which updateQconnIndex
     * stops changing.
     */
    public static final int PUBLIC_MODE_ONE = 1;
    /**
     * 24 × 60 × 60 × 1000 ms, the minimum gap between automatic update prompts.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Needs a country code and an IP that LineManager does not report as known. The saved region
     * is rewritten only when it differs and ConnectManager reports the VPN as not running. The
     * qconn index and analytics target are updated in every case that passes the first check.
     */
    private void saveRegionFromIp(IpInfo ipInfo) {
        if (ipInfo == null || TextUtils.isEmpty(ipInfo.getCountry_code()) || LineManager.getInstance()
                .isIpKnown(this.ipInfo.getIp())) {
            return;
        }
        String country_code = ipInfo.getCountry_code();
        String region = this.getUserRegion();
        if (!TextUtils.equals(region, country_code) && !ConnectManager.getInstance().isVpnRunning()) {
            SafePreferences.putString(USER_REGION_KEY, country_code);
        }
        this.updateQconnIndex(ipInfo.getCountry_code());
        AnalyticsLogger.getInstance().setTarget("ip", ipInfo.getCountry_code());
    }

    private Observable<AppInfo> fetchAppInfo() {
        synchronized (this) {
            // Counted when the Observable is built, not when it is subscribed, so refreshConfig
            // sees a pending fetch right away.
            this.pendingRequests = this.pendingRequests != Integer.MAX_VALUE ? this.pendingRequests + 1 : 1;
        }
        final AppConfigManager self = this;
        // Every success goes through onAppInfoLoaded; errors are reported by the missing-error
        // consumer and still passed downstream.
        return ApiClient.getInstance().getAppInfo().compose(RxSchedulers.ioToIo()).flatMap(info -> self.onAppInfoLoaded(info)).doOnError(RxErrorUtils.missingErrorConsumer());
    }

    /**
     * The integer from the deferring just(1) is ignored; a cached remote copy short-circuits the
     * network call.
     */
    private Observable<AppInfo> loadAppInfoOrFetch(Integer integer) throws Exception {
        AppInfo cached = this.remoteAppInfo;
        if (cached != null) {
            return Observable.just(cached);
        }
        return this.fetchAppInfo();
    }

    /**
     * The timestamp and the remote copy are published first, the copy under the lock together with
     * ApiConfigManager. Then it persists the copy, posts the change event and rebuilds the sns
     * map. Finally it updates LineManager and the reward limit; freeBase is in seconds, so 3600
     * becomes 3600000 ms.
     */
    private ObservableSource onAppInfoLoaded(AppInfo appInfo) throws Exception {
        this.lastFetchElapsed = SystemClock.elapsedRealtime();
        synchronized (this) {
            this.pendingRequests = 0;
            this.remoteAppInfo = appInfo;
            this.remoteLoaded = true;
            ApiConfigManager.getInstance().applyAppInfo(appInfo);
        }
        this.saveAppInfoLocal(appInfo);
        EventBus.getDefault().post(new ReservedTypes.ReservedTypeA());
        this.updateSnsConfig(appInfo);
        if (appInfo != null && appInfo.sns_config != null) {
            LineManager.getInstance().updateSnsConfigs(appInfo.sns_config);
        }
        if (appInfo != null && appInfo.freeBase > 0) {
            UserManager.getInstance().getRewardTimeLimit().setTimeLimit(TimeUnit.SECONDS.toMillis(appInfo.freeBase));
        }
        return Observable.just(appInfo);
    }

    /**
     * Cleared first so entries dropped from the new config disappear. Items lacking a url or
     * jscode are skipped, and a repeated url keeps the later jscode.
     */
    private void updateSnsConfig(AppInfo appInfo) {
        this.snsJsCodes.clear();
        if (appInfo == null || appInfo.sns_config == null) {
            return;
        }
        for (SnsConfig.V1 item : appInfo.sns_config) {
            if (item != null && !TextUtils.isEmpty(item.url) && !TextUtils.isEmpty(item.jscode)) {
                this.snsJsCodes.put(item.url, item.jscode);
            }
        }
    }

    public String getSnsJsCode(String url) {
        return this.snsJsCodes.get(url);
    }

    public RuleInfo getRuleInfo() {
        return this.ruleInfo;
    }

    /**
     * Plain in-memory values, defaulting to PUBLIC_MODE_ONE, and not persisted.
     */
    public void setEarnAdModes(int mode2h, int mode1h, int modeConn) {
        this.earn2hAdMode = mode2h;
        this.earn1hAdMode = mode1h;
        this.earnConnMode = modeConn;
    }

    public int getEarn2hAdMode() {
        return this.earn2hAdMode;
    }

    public int getEarn1hAdMode() {
        return this.earn1hAdMode;
    }

    public int getEarnConnMode() {
        return this.earnConnMode;
    }

    private Observable<RuleInfo> loadRuleInfo() {
        final AppConfigManager self = this;
        // Deferred like loadAppInfo so the cache is checked when subscribed.
        return Observable.just(1).flatMap(integer -> self.loadRuleInfoOrFetch(integer));
    }

    private Observable<RuleInfo> loadRuleInfoOrFetch(Integer integer) throws Exception {
        RuleInfo cached = this.ruleInfo;
        if (cached != null) {
            return Observable.just(cached);
        }
        return this.fetchRuleInfo();
    }

    private Observable<RuleInfo> fetchRuleInfo() {
        final AppConfigManager self = this;
        // Stores each emitted rule as a side effect of map; no scheduler is applied here, so
        // callers choose threads.
        return ApiClient.getInstance().getRules().map(info -> self.saveRuleInfo(info));
    }

    private RuleInfo saveRuleInfo(RuleInfo ruleInfo) throws Exception {
        this.ruleInfo = ruleInfo;
        return ruleInfo;
    }

    private void runAll(Collection<Observable<?>> sources) {
        if (sources != null && !sources.isEmpty()) {
            this.subscribeSources(sources.toArray(new Observable[0]));
        }
    }

    /**
     * Replaces the shared batch and disposes the old one, cancelling its unfinished requests. Each
     * source gets its own default observer on the io scheduler. On finish the observer is removed
     * from the batch so completed work is not held.
     */
    private void subscribeSources(Observable<?>... sources) {
        if (sources != null && sources.length > 0) {
            CompositeDisposable composite = new CompositeDisposable();

            CompositeDisposable prev = this.pendingDisposable.getAndSet(composite);
            DisposableUtils.dispose(prev);
            for (Observable source : sources) {
                LambdaObserver observer = RxErrorUtils.createDefaultObserver();
                composite.add(observer);
                source.compose(RxSchedulers.ioToIo()).doFinally(() -> AppConfigManager.addToComposite(composite, observer)).subscribe(observer);
            }
        }
    }

    /**
     * Deletes rather than adds: called from doFinally so a finished observer leaves the batch.
     */
    private static void addToComposite(CompositeDisposable composite, LambdaObserver observer) throws Exception {
        composite.delete(observer);
    }

    /**
     * Resolution order: a positive value under the current key is returned as is. A positive V0
     * value has the base offset subtracted. Otherwise now is stored under V0 and now minus the
     * base is returned. Example: V0 = 1000000 and base 200 give 999800.
     */
    private long initInstallMillis() {
        long installMillis = (Long) PrefsUtils.get(INSTALL_MILLIS_KEY, 0L);
        if (installMillis > 0) {
            return installMillis;
        }
        long legacyMillis = (Long) PrefsUtils.get(INSTALL_MILLIS_V0_KEY, 0L);
        if (legacyMillis > 0) {
            return legacyMillis - AppConfigManager.getInstallBaseMillis();
        }
        long now = System.currentTimeMillis();
        PrefsUtils.put(INSTALL_MILLIS_V0_KEY, now);
        return now - AppConfigManager.getInstallBaseMillis();
    }

    /**
     * Offset stored under ServerTimeUtils.errorRangeKey; a missing value or read failure yields 0.
     */
    private static long getInstallBaseMillis() {
        try {
            return (Long) PrefsUtils.get(ServerTimeUtils.errorRangeKey, 0L);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            return 0;
        }
    }

    /**
     * Adds 1 so the install day counts as day 1. Example: 36 hours elapsed is 1 whole day, giving
     * 2.
     */
    public int getDaysSinceInstall() {
        long installInMillis = this.initInstallMillis();
        long now = ServerTimeUtils.getTimeErrorRange();
        return (int) TimeUnit.MILLISECONDS.toDays(now - installInMillis) + 1;
    }

    public void setThirdTimeout(int t) {
        this.thirdTimeoutSeconds = t;
    }

    public void setFirstTimeout(int t) {
        this.firstTimeoutSeconds = t;
    }

    /**
     * The three timeout getters enforce a 5-second floor: a stored 3 returns 5, and the default is
     * 10.
     */
    public int getFirstTimeout() {
        return Math.max(5, this.firstTimeoutSeconds);
    }

    public void setSecondTimeout(int t) {
        this.secondTimeoutSeconds = t;
    }

    public int getSecondTimeout() {
        return Math.max(5, this.secondTimeoutSeconds);
    }

    public int getThirdTimeout() {
        return Math.max(5, this.thirdTimeoutSeconds);
    }

    /**
     * Unlike setIpInfoIfValid, this also starts a background host lookup after saving.
     */
    @Deprecated
    public void setIpInfo(IpInfo ipInfo) {
        this.saveIpInfo(ipInfo);
        this.resolveHostAsync();
    }

    /**
     * Stricter than saveIpInfo: it needs success and a non-empty IP, so a successful result with
     * an empty IP is dropped here.
     */
    public void setIpInfoIfValid(@Nullable IpInfo ipInfo) {
        if (isIpInfoInvalid(ipInfo)) {
            return;
        }
        this.saveIpInfo(ipInfo);
    }

    private static boolean isIpInfoInvalid(@Nullable IpInfo ipInfo) {
        return ipInfo == null || !ipInfo.isSuccess() || TextUtils.isEmpty(ipInfo.getIp());
    }

    /**
     * Rejects null and results that are both failed and IP-less. The region is updated on each
     * accepted save, but the change event is posted only for the first IP or a different IP
     * string.
     */
    public void saveIpInfo(IpInfo ipInfo) {
        if (ipInfo == null) {
            return;
        }
        if (!ipInfo.isSuccess() && TextUtils.isEmpty(ipInfo.getIp())) {
            return;
        }
        IpInfo oldIpInfo = this.ipInfo;
        this.ipInfo = ipInfo;
        this.saveRegionFromIp(ipInfo);
        if (oldIpInfo == null || !TextUtils.equals(oldIpInfo.getIp(), ipInfo.getIp())) {
            EventBus.getDefault().post(new ReservedTypes.ReservedTypeC());
        }
    }


    public boolean isExperimentCore() {
        return (Boolean) PrefsUtils.get(EXPERIMENT_CORE_KEY + UserManager.getInstance().getUserId(), false);
    }

    public void setExperimentCore(boolean value) {
        PrefsUtils.put(EXPERIMENT_CORE_KEY + UserManager.getInstance().getUserId(), value);
    }

    @Deprecated
    public boolean isLegacyOptionOff() {
        return false;
    }

    @Deprecated
    public boolean isLegacyFlagOff() {
        return false;
    }

    @Deprecated
    public void setLegacyShowAd(boolean showAd) {
    }

    @Deprecated
    public void setLaunchShowAd(boolean showAd) {
    }

    @NonNull
    public IpInfo getIpInfo() {
        IpInfo ipInfo = this.ipInfo;
        return ipInfo != null ? ipInfo : new IpInfo();
    }

    public void setLastGpConcurrency(String s) {
        SafePreferences.putString(USER_LAST_GP_CONCURRENCY_KEY, s);
    }

    public String getLastGpConcurrency() {
        return SafePreferences.get(USER_LAST_GP_CONCURRENCY_KEY, "");
    }

    /**
     * Null is stored as "". Unchanged data skips the write. A change drops the cached local copy
     * so the next getAppInfo without a remote copy merges the new data.
     */
    public void setLastSyncData(String data) {
        try {
            if (data == null) {
                data = "";
            }
            if (!TextUtils.equals(this.lastSyncData, data)) {
                this.lastSyncData = data;
                SafePreferences.putEncodedString(USER_LAST_SYNC_DATA_KEY, data);
                this.localAppInfo = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isRemoteLoaded() {
        return this.remoteLoaded;
    }

    public void setKillSwitch(boolean isKillSwitch) {
        PrefsUtils.put(KILL_SWITCH_KEY + UserManager.getInstance().getUserId(), isKillSwitch);
    }

    public boolean isKillSwitch() {
        return (Boolean) PrefsUtils.get(KILL_SWITCH_KEY + UserManager.getInstance().getUserId(),
                false);
    }

    public int getKillSwitchCheckTimes() {
        return this.getAppInfo().kill_switch_check_times;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setAllowRegion(boolean allowRegion) {
        this.allowRegion = allowRegion;
    }

    public boolean isAllowRegion() {
        return this.allowRegion;
    }

    public void setGoToChat(boolean goToChat) {
        this.goToChat = goToChat;
    }

    public boolean isGoToChat() {
        return this.goToChat;
    }

    @Deprecated
    public boolean isLegacyAlwaysOn() {
        return true;
    }

    /**
     * Tracks one current push id. A new id resets the stored count and last time, and the local
     * count too unless the old id or "*" is in retryPushIds. Shows are refused at maxTimes, at
     * maxCompletes completions, or inside minIntervalMs. Example: maxTimes 3, a 1-hour interval
     * and 2 shows, the last 30 minutes ago, is refused; at 61 minutes it succeeds and stores 3.
     */
    public boolean tryShowPush(String pushId, long minIntervalMs, int maxTimes, @Nullable
            Set<String> retryPushIds, int maxCompletes) {
        long lastShown;
        String savedId = SafePreferences.get("current_push_id", "");
        // Negative stored values are clamped to 0 so corrupt data cannot grant extra shows.
        int shownCount = Math.max(0, SafePreferences.getInt("push_shown", 0));
        lastShown = Math.max(0L, SafePreferences.getLong("push_shown_last", 0L));
        if (!TextUtils.equals(savedId, pushId)) {
            SafePreferences.putString("current_push_id", pushId);
            SafePreferences.putInt("push_shown", 0);
            lastShown = 0L;
            if (retryPushIds == null || !retryPushIds.contains(savedId) && !retryPushIds.contains("*")) {
                shownCount = 0;
            }
        }
        if (shownCount >= maxTimes) {
            return false;
        }
        if (maxCompletes > 0) {
            Map<String, Integer> completes = this.getPushCompletes();
            if (completes != null) {
                Integer completeCount = completes.get(pushId);
                if (completeCount != null && completeCount >= maxCompletes) {
                    return false;
                }
            }
        }
        long now = System.currentTimeMillis();
        if (now - lastShown < minIntervalMs) {
            return false;
        }
        SafePreferences.putInt("push_shown", shownCount + 1);
        SafePreferences.putLong("push_shown_last", now);
        return true;
    }

    /**
     * Null for a missing value or unparsable JSON; callers treat it as no completions.
     */
    @Nullable
    private Map<String, Integer> getPushCompletes() {
        String json = SafePreferences.get(PUSH_COMPLETES_KEY, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                return JsonUtils.fromJson(json, new TypeToken<HashMap<String, Integer>>() {}.getType());
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Missing or negative counts restart at 0. Increments stop at Integer.MAX_VALUE - 1 so count +
     * 1 cannot overflow. Write failures are ignored.
     */
    public void incrementPushComplete(String pushId) {
        if (TextUtils.isEmpty(pushId)) {
            return;
        }
        Map<String, Integer> completes = this.getPushCompletes();
        if (completes == null) {
            completes = new HashMap<>();
        }
        Integer count = completes.get(pushId);
        if (count == null || count < 0) {
            count = 0;
        }
        if (count < Integer.MAX_VALUE - 1) {
            completes.put(pushId, count + 1);
            try {
                SafePreferences.putString(PUSH_COMPLETES_KEY, JsonUtils.toJson(completes));
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Writes back only when the id was present; write failures are ignored.
     */
    public void removePushCompletes(String pushId) {
        if (TextUtils.isEmpty(pushId)) {
            return;
        }
        Map<String, Integer> completes = this.getPushCompletes();
        if (completes == null) {
            return;
        }
        if (completes.remove(pushId) != null) {
            try {
                SafePreferences.putString(PUSH_COMPLETES_KEY, JsonUtils.toJson(completes));
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Keeps only non-empty strings from the rule's direct list; an absent rule, domain block or
     * list gives an immutable empty list.
     */
    public Collection<String> getDirectDomains() {
        RuleInfo rule = this.ruleInfo;
        if (rule == null) {
            return Collections.emptyList();
        }
        RuleInfo.DomainBean domainBean = rule.getDomain();
        if (domainBean == null) {
            return Collections.emptyList();
        }
        List<?> domains = domainBean.getDirect();
        if (domains == null || domains.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> validDomains = new ArrayList<>();
        for (Object domain : domains) {
            if (domain instanceof String && !TextUtils.isEmpty((String) domain)) {
                validDomains.add((String) domain);
            }
        }
        return validDomains;
    }

    /**
     * Same filtering as getDirectDomains, applied to the reject list.
     */
    public Collection<String> getRejectDomains() {
        RuleInfo rule = this.ruleInfo;
        if (rule == null) {
            return Collections.emptyList();
        }
        RuleInfo.DomainBean domainBean = rule.getDomain();
        if (domainBean == null) {
            return Collections.emptyList();
        }
        List<?> domains = domainBean.getReject();
        if (domains == null || domains.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> validDomains = new ArrayList<>();
        for (Object domain : domains) {
            if (domain instanceof String && !TextUtils.isEmpty((String) domain)) {
                validDomains.add((String) domain);
            }
        }
        return validDomains;
    }

    public boolean isChangeRegionEnabled() {
        return true;
    }

    /**
     * Parses the string from BaseApp.readChannelName as a LineConfig. A config is cached only if
     * enabled is not explicitly false; a null flag counts as enabled. A disabled config or failure
     * returns null, and the next call tries again.
     */
    public LineConfig getCachedConfig() {
        if (this.configCache != null) {
            return this.configCache;
        }
        try {
            String json = BaseApp.readChannelName();
            if (!TextUtils.isEmpty(json)) {
                LineConfig config = JsonUtils.fromJson(json, LineConfig.class);
                if (config != null && !Boolean.FALSE.equals(config.enabled)) {
                    this.configCache = config;
                    return config;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Nullable
    public ConfigSource findFeature(String key) {
        return null;
    }

    /**
     * Returns the cached links, otherwise starts at most one background request and returns the
     * current, possibly null, value. Callers must ask again later for the result. linksDisposable
     * marks the in-flight request and is cleared on success or error so a later call can retry. A
     * thread losing the compareAndSet race disposes its own request.
     */
    public LinkInfo getLinkInfo() {
        if (this.linkInfo != null) {
            return this.linkInfo;
        }
        if (this.linksDisposable.get() == null) {
            final AtomicReference<Disposable> ref = new AtomicReference<>();
            final AppConfigManager self = this;
            ref.set(ApiClient.getInstance().getOfficialLinks().compose(RxSchedulers.ioToIo())
                    .subscribe(info -> self.onLinksLoaded(ref, info),
                            e -> self.linksDisposable.compareAndSet(ref.get(), null)));
            if (!this.linksDisposable.compareAndSet(null, ref.get())) {
                DisposableUtils.dispose(ref.get());
            }
        }
        return this.linkInfo;
    }

    /**
     * Clears the in-flight marker first; a response without links keeps any earlier linkInfo.
     */
    private void onLinksLoaded(AtomicReference<Disposable> ref, OfficalPaymentInfo officalPaymentInfo) throws Exception {
        this.linksDisposable.compareAndSet(ref.get(), null);
        LinkInfo links = officalPaymentInfo != null ? officalPaymentInfo.getLinks() : null;
        if (links != null) {
            this.linkInfo = links;
        }
    }

    private static final String NAV_DIALOG_TIMES_KEY = "APP_NEW_NAV_DIALOG_TIMES";

    /**
     * Last stored nav flag (0 or 1), compared in saveAppInfoLocal to detect a change to 1.
     */
    private static final String NAV_LAST_VALUE_KEY = "APP_NEW_NAV_LAST_VALUE";

    /**
     * Non-null while a links request started by getLinkInfo is in flight.
     */
    private final AtomicReference<Disposable> linksDisposable = new AtomicReference<>();

    private int earn2hAdMode = AppConfigManager.PUBLIC_MODE_ONE;
    private int earn1hAdMode = AppConfigManager.PUBLIC_MODE_ONE;
    private int earnConnMode = AppConfigManager.PUBLIC_MODE_ONE;

    /**
     * Seconds; the getters raise anything below 5 to 5.
     */
    private int firstTimeoutSeconds = 10;
    private int secondTimeoutSeconds = 10;
    private int thirdTimeoutSeconds = 10;

    /**
     * Two shows are allowed per reset: 1 recorded show leaves 1, and 2 or more leave 0. A read
     * failure also reports 0.
     */
    public int getRemainingNavDialogTimes() {
        try {
            long times = (Long) PrefsUtils.get(NAV_DIALOG_TIMES_KEY, 0L);
            if (times < 2) {
                return (int) (2L - times);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Read-modify-write on preferences, with no lock against concurrent callers.
     */
    public void incrementNavDialogTimes() {
        try {
            long times = (Long) PrefsUtils.get(NAV_DIALOG_TIMES_KEY, 0L);
            PrefsUtils.put(NAV_DIALOG_TIMES_KEY, times + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the nav flag changes from 0 to 1, so the dialog can be shown twice again.
     */
    private void resetNavDialogTimes() {
        try {
            PrefsUtils.put(NAV_DIALOG_TIMES_KEY, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
