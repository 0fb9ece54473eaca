/*
 * Coordinates all ads for the app through one lazily created instance that loads an ad
 * configuration, hands each placement's sorted ad sources to the scene objects held by a single
 * AdSceneManager, and forwards most show, load and release calls to those scenes. The
 * configuration comes from the bundled default on the first run, then from the cached copy, and
 * from the network when neither has sources. It is applied only after markInitialized, and
 * markInitialized and a finished load may come in either order. Event-bus subscribers record show
 * and click times, which feed the 5-second recent-show gate, the daily native-show cap and the
 * click limit kept in preferences.
 */
package com.melnovio.common.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.admob.AdmobAdHelper;
import com.melnovio.common.ad.bigo.BigoAdsHelper;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.pangle.PangleSdkHelper;
import com.melnovio.common.ad.scene.AdSceneManager;
import com.melnovio.common.ad.scene.timerw.TimerScene;
import com.melnovio.common.ad.topon.TopOnAdHelper;
import com.melnovio.common.ad.yandex.YandexAdHelper;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.ReservedTypes;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.ProfileRefreshEvent;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rxhttp.wrapper.cache.CacheMode;

/**
 * Most AdManager methods are one-line delegations to a scene from sceneManager; the class itself
 * keeps only timestamps, flags, the loaded configuration and the request guards.
 */
public class AdController implements AdManager {
    private static final long FIVE_MINUTES_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * A 24-hour window used in two places: clicks older than this are dropped from the click
     * count, and the native-show cap counts shows inside it.
     */
    private static final long ONE_DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final long ONE_MINUTE_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AdController instance = null;
    /**
     * Cleared by onFileChooserOpened and set again by onWebViewDestroyed; isSplashEnabled and
     * isSuspended read it.
     */
    boolean canShowAd = true;
    private final String localConfigKey = "key_locally_config";
    /**
     * Wall-clock milliseconds written by onLeaveApp; it stays 0 until the first call, which makes
     * hasPendingAd true.
     */
    private long lastBackgroundTime;
    /**
     * Written only through setMuted and read by isVisible.
     */
    private volatile boolean adShowing;
    private NativeAdView nativeAdView;
    private final String mainBootsKey = "key_main_boots";
    private boolean testMode = false;
    /**
     * While true, isConnected returns true whatever the VPN state is.
     */
    private boolean allowConnectAd = true;
    /**
     * Built once on first use by getAdActivityClasses and reused by canShow and isShowingAdPage.
     */
    private volatile Set<Class<?>> cachedAdActivities = null;
    /**
     * These three times come from SystemClock.elapsedRealtime, so they do not move when the wall
     * clock changes; 0 means "not yet recorded".
     */
    private volatile long lastConnectShowTime = 0;
    private volatile long lastAdShowTime = 0;
    private volatile long lastBootTime = 0;
    /**
     * Only overwritten by a non-empty id, so a later initConfig call with an empty id keeps the
     * earlier value.
     */
    private String pangleAppId = "";
    /**
     * Keys have the form "HAS_LOAD_PLASH_" + placement. It is a plain HashMap with no locking, so
     * callers must stay on one thread.
     */
    private final Map<String, String> placementLoaded = new HashMap();
    /**
     * Starts at 10001, the value isDefaultStatus tests for; setOrientation replaces it with any
     * int.
     */
    private int status = 10001;
    /**
     * Gates applyAdsInfo: until markInitialized flips it, a loaded configuration is only stored in
     * cachedAdsInfo.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    /**
     * Set by the first loadConfig and never cleared, so the config pipeline runs at most once per
     * instance; later loadConfig calls do nothing.
     */
    private final AtomicBoolean configLoading = new AtomicBoolean(false);
    /**
     * Holds the last configuration with a non-empty ad list, so that markInitialized can apply a
     * result that arrived earlier.
     */
    private volatile AdsInfo cachedAdsInfo = null;
    private final AdSceneManager sceneManager;

    private AdController(Context context) {
        // Registration makes the @Subscribe methods below receive posted events from the moment
        // the instance exists.
        EventBus.getDefault().register(this);
        this.sceneManager = new AdSceneManager();
    }

    public static AdController getInstance() {
        // Double-checked locking: the unsynchronized test keeps later calls lock-free, and the
        // second test inside the lock stops two racing threads from each building an instance.
        if (instance == null) {
            synchronized (AdController.class) {
                if (instance == null) {
                    instance = new AdController(FobApp.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Passes the SDK ids to the helper classes and then starts loadConfig, so the helpers have
     * their ids before any configuration is applied.
     */
    public void initConfig(Context context, boolean isDebug, String adAppKey, String pangleAppId, String bigoAppId, String toponAppId, String toponAppKey) {
        AdmobAdHelper.setToponAppKey(adAppKey);
        PangleSdkHelper.setAppId(pangleAppId);
        BigoAdsHelper.setAppId2(bigoAppId);
        TopOnAdHelper.init(context, toponAppId, toponAppKey);
        if (!TextUtils.isEmpty(pangleAppId)) {
            this.pangleAppId = pangleAppId;
        }
        loadConfig();
    }

    public void markInitialized() {
        // Only the first call gets through. If no configuration has arrived yet, cachedAdsInfo is
        // null and nothing is applied; onAdsInfoLoaded applies it when it arrives.
        if (this.initialized.compareAndSet(false, true)) {
            applyAdsInfo(this.cachedAdsInfo);
        }
    }

    @SuppressLint({"CheckResult"})
    private void loadConfig() {
        if (this.configLoading.compareAndSet(false, true)) {
            boolean foceLoad = false;
            try {
                // An unset preference reads as true, so the very first run takes the bundled
                // default. If the read throws, foceLoad stays false and the cache or the network
                // is used instead.
                foceLoad = ((Boolean) PrefsUtils.get("key_locally_config", true)).booleanValue();
                // the bundled default config is only used on the first load
                if (foceLoad) {
                    PrefsUtils.put("key_locally_config", false);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            AtomicLong start = new AtomicLong(System.currentTimeMillis());
            // The pipeline: pick the bundled or the cached configuration, switch to a network-only
            // fetch when that has no ad list, and on any error in these steps fall back to the
            // bundled default. Example: on a second run with nothing cached, loadAdsInfo returns
            // an empty AdsInfo, the network is queried, and if that request fails the bundled JSON
            // is parsed.
            Observable.just(foceLoad).map(useDefault -> {
                return loadAdsInfo(useDefault);
            }).flatMap(adsInfo -> {
                return resolveAdsSource(adsInfo);
            }).onErrorReturn(throwable -> {
                return fallbackToDefault(throwable);
            }).compose(RxSchedulers.newThreadToMain()).subscribe(RxErrorUtils.createObserver(adsInfo2 -> {
                onAdsInfoLoaded(start, adsInfo2);
            }));
        }
    }

    private static ObservableSource<AdsInfo> resolveAdsSource(AdsInfo defaultAdsInfo) throws Exception {
        // Null and empty lists both count as "no sources" here, so an empty AdsInfo from
        // loadAdsInfo always leads to a network request.
        if (defaultAdsInfo.getAd_list() == null || defaultAdsInfo.getAd_list().isEmpty()) {
            return ApiClient.getInstance().getAdsWithCache(CacheMode.ONLY_NETWORK);
        }
        return Observable.just(defaultAdsInfo);
    }

    private void onAdsInfoLoaded(AtomicLong start, AdsInfo adsInfo) throws Exception {
        // A null result or an empty list is dropped, so a failed load leaves both the earlier
        // cachedAdsInfo and the scenes untouched.
        if (adsInfo != null && !CollectionUtils.isEmpty(adsInfo.getAd_list())) {
            long cost = System.currentTimeMillis() - start.get();
            // The result is stored before it is applied, so it is not lost if markInitialized has
            // not run yet.
            this.cachedAdsInfo = adsInfo;
            applyAdsInfo(adsInfo);
        }
    }

    private AdsInfo fallbackToDefault(Throwable throwable) throws Exception {
        // The throwable is discarded, and loadDefaultAdsInfo catches its own errors, so the
        // pipeline always continues with some AdsInfo.
        return loadDefaultAdsInfo();
    }

    private AdsInfo loadAdsInfo(Boolean useDefault) throws Exception {
        // The cached copy comes from ApiClient and is only used when the bundled default is not
        // forced. A missing cache gives an empty AdsInfo, which resolveAdsSource turns into a
        // network request.
        if (useDefault.booleanValue()) {
            return loadDefaultAdsInfo();
        }
        AdsInfo cacheAdsInfo = ApiClient.getInstance().getCachedAds();
        if (cacheAdsInfo != null) {
            return cacheAdsInfo;
        }
        return new AdsInfo();
    }

    public void refreshTimers() {
        // Refreshes the fallback timer ads before the primary ones.
        refreshFallback();
        refreshPrimary();
    }

    @Override
    public void onAppResumed(Lifecycle lifecycle) {
        this.sceneManager.getHomeBannerScene().initIfNeeded(lifecycle);
    }

    @Override
    public boolean showAd(RequestContext context, AdRequestInfo request) {
        return this.sceneManager.getBackHomeScene().showForResultBack(context, request);
    }

    @Override
    public boolean isConnected() {
        // True either when connect ads are allowed or when no VPN is running; the VPN is only
        // checked when allowConnectAd is false.
        return this.allowConnectAd || !ConnectManager.getInstance().isVpnRunning();
    }

    public String getPlacementLoaded(String placement) {
        // String plus char appends the character, so this builds the same "HAS_LOAD_PLASH_" key
        // that markPlacementLoaded writes.
        return this.placementLoaded.get("HAS_LOAD_PLASH" + '_' + placement);
    }

    public void markPlacementLoaded(String placement, String value) {
        // A second call for the same placement replaces the stored value.
        this.placementLoaded.put("HAS_LOAD_PLASH_" + placement, value);
    }

    @Override
    public boolean showRoundAd(RequestContext context, boolean firstRound, boolean lastRound) {
        return this.sceneManager.getSplashScene().showSplashAd(context, firstRound, lastRound);
    }

    public void refreshFallback() {
        timerScene().refreshFallback();
    }

    @Override
    @Deprecated
    public boolean isAdBlocked() {
        return TopOnAdHelper.isGdprAuthVisible();
    }

    @Override
    public boolean showCachedAd(FrameLayout adLayout) {
        return this.sceneManager.getConnectResultScene().showConnectResult(adLayout);
    }

    public void refreshPrimary() {
        timerScene().refreshPrimary();
    }

    @Override
    public boolean isBlocked() {
        // Reports blocked while the home banner's show interval has not yet passed.
        return !this.sceneManager.getHomeBannerScene().isShowIntervalPassed();
    }

    @Override
    public void destroyHomeBanner() {
        this.sceneManager.getHomeBannerScene().destroy();
    }

    // A VIP user sees no ad: the banner and the native ad held for the home screen go.
    public void setVip(boolean vip) {
        // A false value does nothing: ads removed for a VIP are not brought back here.
        if (vip) {
            destroyHomeBanner();
            destroyNativeAd();
        }
    }

    @Override
    public void onAttributionUpdated() {
        TopOnAdHelper.updateCustomMap();
    }

    public void setTestMode(boolean testMode2) {
        this.testMode = testMode2;
    }

    public void setAllowConnectAd(boolean allowConnectAd) {
        this.allowConnectAd = allowConnectAd;
    }

    public boolean isDefaultStatus() {
        // Compares with the initial status value, so it turns false once setOrientation stores any
        // other number.
        return this.status == 10001;
    }

    @Override
    public void onForeground() {
        this.sceneManager.getBackHomeScene().getWaterfall().forceLoadNext();
    }

    public int getDefaultAdType() {
        // A fixed 1; isRewardAdType treats type 1 as a reward ad only when the ad type is
        // "reward_Interstitial".
        return 1;
    }

    public int getEarnConnMode() {
        return AppConfigManager.getInstance().getEarnConnMode();
    }

    public int getEarn1hAdMode() {
        return AppConfigManager.getInstance().getEarn1hAdMode();
    }

    public int getEarn2hAdMode() {
        return AppConfigManager.getInstance().getEarn2hAdMode();
    }

    private void applyAdsInfo(AdsInfo adsInfo) {
        // Only a non-null configuration after markInitialized gets through. Both callers pass
        // either null or one whose ad list is non-empty, so getAd_list() is non-null past this
        // check.
        if (adsInfo != null && Boolean.TRUE.equals(this.initialized.get())) {
            Iterator<AdsInfo.AdListBean> adListBean = adsInfo.getAd_list().iterator();
            while (adListBean.hasNext()) {
                AdsInfo.AdListBean bean = (AdsInfo.AdListBean) adListBean.next();
                // Placement names are matched case-insensitively; a bean whose placement matches
                // none of the names below, or whose source list is empty, changes nothing.
                if ("splash".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean)) {
                        // Each bean's own source list is sorted in place using AdSourceBean's
                        // natural order before a scene gets it, so the waterfall order comes from
                        // that comparison.
                        Collections.sort(adSourceBean);
                        this.sceneManager.getSplashScene().getWaterfall().loadAdSources(bean.getAd_place(), adSourceBean);
                        // Tells subscribers that splash sources are now available, and names the
                        // placement.
                        EventBus.getDefault().post(new TextHolder(bean.getAd_place()));
                    }
                } else if ("main".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean2 = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean2)) {
                        Collections.sort(adSourceBean2);
                        this.sceneManager.getMainScene().getWaterfall().loadAdSources(bean.getAd_place(), adSourceBean2);
                    }
                } else if ("back_home".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean3 = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean3)) {
                        Collections.sort(adSourceBean3);
                        this.sceneManager.getBackHomeScene().getWaterfall().loadAdSources(bean.getAd_place(), adSourceBean3);
                    }
                } else if ("connect_result".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean4 = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean4)) {
                        Collections.sort(adSourceBean4);
                        this.sceneManager.getConnectResultScene().getOperator().setAdSourceList(adSourceBean4);
                    }
                } else if ("home_banner".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean5 = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean5)) {
                        Collections.sort(adSourceBean5);
                        this.sceneManager.getHomeBannerScene().getOperator().setAdSourceList(adSourceBean5);
                    }
                } else if ("reward_ads_main".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean6 = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean6)) {
                        Collections.sort(adSourceBean6);
                        this.sceneManager.getRewardScene().getWaterfall().loadAdSources(bean.getAd_place(), adSourceBean6);
                        // Posting a profile refresh lets listeners refresh once reward sources
                        // exist.
                        EventBus.getDefault().post(new ProfileRefreshEvent());
                    }
                } else if ("reward_Interstitial_main".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean7 = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean7)) {
                        Collections.sort(adSourceBean7);
                        this.sceneManager.getTimerScene().getFallbackAds().loadAdSources(bean.getAd_place(), adSourceBean7);
                    }
                }
                // This check stands outside the else-if chain, so a "reward_ads_main" list goes
                // both to the reward scene above and to the timer scene's primary ads.
                if ("reward_ads_main".equalsIgnoreCase(bean.getAd_place())) {
                    List<AdsInfo.AdListBean.AdSourceBean> adSourceBean8 = bean.getAd_source();
                    if (CollectionUtils.isNotEmpty(adSourceBean8)) {
                        Collections.sort(adSourceBean8);
                        this.sceneManager.getTimerScene().getPrimaryAds().loadAdSources(bean.getAd_place(), adSourceBean8);
                    }
                }
            }
            // Runs once after every bean has been handled, so the timers start with both the
            // primary and the fallback sources in place whenever the configuration has them.
            timerScene().startTimers();
        }
    }

    /**
     * Never throws: a JSON parse error or a null parse result gives an empty AdsInfo, which
     * onAdsInfoLoaded then ignores.
     */
    private AdsInfo loadDefaultAdsInfo() {
        try {
            // The bundled default ad configuration is the JSON string returned by
            // BaseApp.getChannelName.
            String channelJson = BaseApp.getChannelName();
            LogUtils.i("default adJson => " + channelJson);
            AdsInfo adsInfo = JsonUtils.fromJson(channelJson, AdsInfo.class);
            return adsInfo != null ? adsInfo : new AdsInfo();
        } catch (Throwable tr) {
            tr.printStackTrace();
            return new AdsInfo();
        }
    }

    @Override
    public void reset() {
        // Only one request at a time. requestInFlight is then left true after a successful
        // response, so later calls send nothing; it is cleared when the response reports
        // failure or the request ends with an error.
        if (this.requestInFlight.compareAndSet(false, true)) {
            ApiClient.getInstance().getAdsWithCache(CacheMode.NETWORK_SUCCESS_WRITE_CACHE).doOnError(throwable -> this.requestInFlight.set(false)).subscribe(RxErrorUtils.createObserver(adsInfo -> {
                updateRequestState(adsInfo);
            }));
        }
    }

    private void updateRequestState(AdsInfo adsInfo) {
        // After a completed response the flag equals the response's success value: true blocks
        // further requests from reset and fetchAdsFromNetwork, false lets the next call retry.
        this.requestInFlight.set(adsInfo.isSuccess());
    }

    @Override
    public void checkExpiry() {
        timerScene().cancelTimer();
    }

    @Override
    public void startLoad() {
        this.sceneManager.getRewardScene().load();
    }

    public boolean canShowBackHome(RequestContext context) {
        return showExitAd(context, null, null);
    }

    public boolean showExitAd(RequestContext context, String extra1, String extra2) {
        // canShowBackHome passes null for both extras.
        return this.sceneManager.getBackHomeScene().showForRegionList(context, extra1, extra2);
    }

    @Override
    public boolean isAdEnabled() {
        // The key_main_boots flag is written true by initSdk and reads false before the first
        // initSdk call.
        boolean loaded = AdFactory.isAllowed((Boolean) PrefsUtils.get("key_main_boots", false));
        if (loaded) {
            TopOnAdHelper.doNothing();
        }
        return loaded;
    }

    public boolean isRewardLoaded(RequestContext context, String placement) {
        // Delegates to the reward scene's show for the placement; showRewardAd passes a null
        // placement.
        return this.sceneManager.getRewardScene().show(context, placement);
    }

    public boolean onServerListOpen(RequestContext context) {
        return this.sceneManager.getQuickConnectScene().shouldShowQuickConnectAd(context);
    }

    @Override
    public void clearAdCache() {
        this.sceneManager.getConnectResultScene().pause();
    }

    public boolean isFeedLoaded() {
        return this.sceneManager.getConnectResultScene().getOperator().hasReadyAd();
    }

    @Override
    public boolean isAdConfigured() {
        return this.sceneManager.getRewardScene().getWaterfall().hasAdSources();
    }

    public static Class<?> getAdActivityClass() {
        return AdActivity.class;
    }

    private Set<Class<?>> getAdActivityClasses() {
        // Same double-checked pattern as getInstance, locked on this instance, which
        // recordShowTime and isRecentlyShown also lock on.
        if (this.cachedAdActivities == null) {
            synchronized (this) {
                if (this.cachedAdActivities == null) {
                    this.cachedAdActivities = buildAdActivityClasses();
                }
            }
        }
        return this.cachedAdActivities;
    }

    private Set<Class<?>> buildAdActivityClasses() {
        // A set, so an activity class reported by more than one helper appears once.
        Set<Class<?>> classes = new HashSet<>();
        classes.add(AdmobAdHelper.getAdActivityClass());
        classes.addAll(TopOnAdHelper.getActivityClasses());
        classes.addAll(BigoAdsHelper.getActivityClasses());
        classes.addAll(YandexAdHelper.getActivityClasses());
        classes.addAll(PangleSdkHelper.getActivityClasses());
        classes.addAll(AdFactory.getExcludedClasses());
        return classes;
    }

    @Override
    public void initHomeBanner(Context context, FrameLayout adLayout) {
        this.sceneManager.getHomeBannerScene().attach(context, adLayout);
    }

    @Override
    public boolean preloadSplashAd(Context context, FrameLayout adLayout) {
        return this.sceneManager.getSplashScene().showInLayout(context, adLayout);
    }

    public boolean isVisible() {
        return this.adShowing;
    }

    @Override
    public boolean isMuted() {
        return this.testMode;
    }

    @Override
    public boolean isTimeout() {
        return this.sceneManager.getHomeBannerScene().show(AdRequest2.createDefault());
    }

    public void setLastShowTime(long time) {
        // Keeps a JSON list of up to 30 show times, oldest first, for isAllowedAt.
        String times = (String) PrefsUtils.get("native_ad_show_times", "");
        if (!times.isEmpty()) {
            // If the stored text parses to null or an empty list, nothing is written and the
            // stored value stays as it was.
            List<Long> times2 = (List) JsonUtils.fromJson(times, new TypeToken<List<Long>>() {
            }.getType());
            if (!CollectionUtils.isEmpty(times2)) {
                // Example: with 30 stored times, the oldest is removed and the new one appended,
                // so the list stays at 30.
                if (times2.size() >= 30) {
                    times2.remove(0);
                }
                times2.add(Long.valueOf(time));
                PrefsUtils.put("native_ad_show_times", JsonUtils.toJson(times2));
            }
        } else {
            List<Long> times3 = new ArrayList<>();
            times3.add(Long.valueOf(time));
            PrefsUtils.put("native_ad_show_times", JsonUtils.toJson(times3));
        }
    }

    // at most 30 native ad shows within one day
    @Override
    public boolean isAllowedAt(long time) {
        String times = (String) PrefsUtils.get("native_ad_show_times", "");
        if (!times.isEmpty()) {
            List<Long> showTimes = (List) JsonUtils.fromJson(times, new TypeToken<List<Long>>() {
            }.getType());
            // Entries are appended in call order, so index 0 is the oldest. Example: with 30
            // entries whose oldest is 23 hours old, all 30 fall inside the day and the show is
            // refused; once the oldest is 25 hours old it is allowed again.
            if (showTimes.size() >= 30 && time - showTimes.get(0).longValue() <= ONE_DAY_MS) {
                return false;
            }
        }
        return true;
    }

    public void releaseAdView() {
        this.sceneManager.getConnectResultScene().release();
    }

    @Override
    public boolean isInitialized() {
        // True when the activity that ActivityStack reports as previous is one of the ad activity
        // classes that canShow recognises.
        Activity topActivity = ActivityStack.getInstance().getPreviousActivity();
        if (getInstance().canShow(topActivity)) {
            return true;
        }
        return false;
    }

    @Override
    public void prepareAds(Context context, FrameLayout adLayout) {
        this.sceneManager.getRewardScene().showIn(context, adLayout);
    }

    @Override
    public boolean handleAdFinish(AdHolders.RequestHolder holder) {
        return this.sceneManager.getSplashScene().isSplashSource(holder);
    }

    public boolean hasPangleAppId() {
        return !TextUtils.isEmpty(this.pangleAppId);
    }

    @Deprecated
    public void applyLegacyConfig(String str, String str2) {
    }

    public static boolean isRewardAdType(int type, String adType) {
        // Type 2 is always a reward type; type 1 only with ad type "reward_Interstitial"; every
        // other type returns false.
        if (type == 2) {
            return true;
        }
        if (type == 1) {
            return "reward_Interstitial".equals(adType);
        }
        return false;
    }

    @Override
    public boolean canShowAd(RequestContext context, String placement) {
        return this.sceneManager.getMainScene().showScene(context, placement);
    }

    @Override
    public void initLeaveAppAd(Context context, FrameLayout adLayout) {
        this.sceneManager.getMainScene().showInLayout(context, adLayout);
    }

    public void onShowConfig(AdShowConfig ad) {
        this.sceneManager.applyAdCounts(ad);
    }

    @Override
    public void onBackground() {
        this.sceneManager.getInterstitialScene().stop();
    }

    @Override
    public void registerCallbacks(Activity activity, ConsentResultCallback callback) {
        ConsentManager.getInstance().requestConsent(activity, callback);
    }

    @Override
    public boolean showBackAd(RequestContext context, String adPlace, String adCode) {
        return this.sceneManager.getBackHomeScene().showForWebBack(context, adPlace, adCode);
    }

    @Override
    public void flush() {
        // Passes ActivityStack a filter that accepts exactly the activities canShow recognises, so
        // only ad activities match.
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean accept(Activity activity) {
                return canShow(activity);
            }
        });
    }

    public long getLastBootTime() {
        return this.lastBootTime;
    }

    @Override
    public boolean isShowingAdPage() {
        // Checks each known ad activity class against the stack and stops at the first one
        // present.
        for (Class<?> clazz : getAdActivityClasses()) {
            if (ActivityStack.getInstance().containsActivity(clazz)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean showRewarded(Activity activity, ConsentCallback callback) {
        return ConsentManager.getInstance().forceShowForm(activity, callback);
    }

    @Override
    public boolean showRewardAd(RequestContext context) {
        return isRewardLoaded(context, null);
    }

    @Override
    public boolean isInForeground() {
        Activity activity = ActivityStack.getInstance().getResumedActivity();
        // Only tries a splash when the splash waterfall has sources. The activity may be null, and
        // a lifecycle is passed only for ComponentActivity instances.
        if (this.sceneManager.getSplashScene().getWaterfall().hasAdSources()) {
            return this.sceneManager.getSplashScene().showSplash(RequestContext.DefaultRequestContext.of(activity, activity instanceof ComponentActivity ? ((ComponentActivity) activity).getLifecycle() : null), false);
        }
        return false;
    }

    @Override
    public void onStop() {
        this.sceneManager.getConnectResultScene().pause();
    }

    @Deprecated
    public boolean isLegacyBlocked() {
        return false;
    }

    public long getLastConnectShowTime() {
        return this.lastConnectShowTime;
    }

    private void recordShowTime(boolean isConnectAd) {
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, which the
        // 5-second check in isRecentlyShown relies on.
        long nowTime = SystemClock.elapsedRealtime();
        // Both fields are written under the same lock that isRecentlyShown reads under. A connect
        // ad updates both times, any other ad only lastAdShowTime.
        synchronized (this) {
            if (isConnectAd) {
                this.lastConnectShowTime = nowTime;
            }
            this.lastAdShowTime = nowTime;
        }
    }

    @Override
    public boolean isClickLimitReached() {
        boolean z = false;
        try {
            List<Long> times = loadClickTimes();
            // Counts only the clicks of the last day, since loadClickTimes drops older ones. A
            // missing list, or any exception such as missing app info, gives false.
            if (CollectionUtils.isNotEmpty(times) && times.size() >= AppConfigManager.getInstance().getAppInfo().ad_max_click) {
                z = true;
            }
            return z;
        } catch (Throwable th) {
            return z;
        }
    }

    @Nullable
    private List<Long> loadClickTimes() {
        // Returns null when nothing is stored; otherwise it returns the stored list with entries
        // more than a day older than the server time removed.
        String clickTimesJson = (String) PrefsUtils.get("ad_click_times", "");
        if (TextUtils.isEmpty(clickTimesJson)) {
            return null;
        }
        List<Long> clickTimes = (List) JsonUtils.fromJson(clickTimesJson, new TypeToken<List<Long>>() {
        }.getType());
        if (clickTimes != null && !clickTimes.isEmpty()) {
            Iterator<Long> it = clickTimes.iterator();
            while (it.hasNext()) {
                // The pruning is not saved here; onClickAd writes the pruned list back with the
                // new click.
                if (ServerTimeUtils.getCurrentTime() - it.next().longValue() > ONE_DAY_MS) {
                    it.remove();
                }
            }
        }
        return clickTimes;
    }

    @Override
    public void setDebug(boolean isDebug) {
    }

    public boolean canShowRequest(RequestContext context) {
        return showBackAd(context, null, null);
    }

    public void scheduleFetch() {
        // loadConfig does nothing after its first run, so in practice this only adds the delayed
        // network fetch.
        loadConfig();
        // The fetch waits 8 seconds and then goes through fetchAdsFromNetwork, so it shares the
        // requestInFlight guard with reset.
        Observable.timer(8, TimeUnit.SECONDS).flatMap(timer -> {
            return fetchAdsFromNetwork(timer);
        }).as(RxErrorUtils.noopSingleTransformer());
    }

    private ObservableSource<?> fetchAdsFromNetwork(Long timer) throws Exception {
        // While another request holds the flag, no request is made and the timer tick is emitted
        // unchanged.
        if (!this.requestInFlight.compareAndSet(false, true)) {
            return Observable.just(timer);
        }
        return ApiClient.getInstance().getAdsWithCache(CacheMode.NETWORK_SUCCESS_WRITE_CACHE).doOnError(throwable -> this.requestInFlight.set(false)).doOnNext(adsInfo -> {
            updateRequestState(adsInfo);
        });
    }

    public void refreshPlacement(String placement) {
        // The match is exact and case-sensitive, unlike applyAdsInfo; any name other than "main"
        // or "splash" does nothing.
        if (placement.equals("main")) {
            this.sceneManager.getMainScene().release();
        }
        if (placement.equals("splash")) {
            this.sceneManager.getSplashScene().release();
        }
    }

    public void flushAds() {
        flush();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReservedTypes.ReservedTypeA typeObj) {
        // Rereads the ad info for the current channel and passes it to the interstitial scene, so
        // the scene picks up changed app settings.
        AppInfo.AdInfo infoForChannel = AppConfigManager.getInstance().getAppInfo().getInfoForChannel(AppUtils.getChannel());
        getSceneManager().getInterstitialScene().updateConfig(infoForChannel);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReservedTypes.ReservedTypeB typeObj) {
        getSceneManager().getInterstitialScene().start();
    }

    public NativeAdView getNativeAdView() {
        return this.nativeAdView;
    }

    public void setNativeAdView(NativeAdView nativeAdView) {
        this.nativeAdView = nativeAdView;
    }

    @Override
    public void preload(Context context) {
        this.sceneManager.getBackHomeScene().preload(context);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReservedTypes.ReservedTypeD typeObj) {
        getSceneManager().getInterstitialScene().stop();
    }

    public TimerScene timerScene() {
        return getSceneManager().getTimerScene();
    }

    @Override
    public void dismiss() {
        this.sceneManager.getSplashScene().cancel();
    }

    @Override
    public void setOrientation(int orientation) {
        // The value replaces status, so isDefaultStatus becomes false for anything but 10001, and
        // the interstitial scene gets the same value.
        this.status = orientation;
        getSceneManager().getInterstitialScene().setState(orientation);
    }

    @Override
    public boolean isSplashEnabled() {
        // Requires a non-VIP user, canShowAd not turned off by onFileChooserOpened, and no ad shown in the last
        // 5 seconds.
        boolean ready = !UserManager.getInstance().isVip() && this.canShowAd && !isRecentlyShown();
        if (ready) {
            TopOnAdHelper.doNothing();
        }
        return ready;
    }

    public AdSceneManager getSceneManager() {
        return this.sceneManager;
    }

    public int getStatus() {
        return this.status;
    }

    public void unregister() {
        this.sceneManager.getBackHomeScene().clear();
    }

    public void release() {
        this.sceneManager.getSplashScene().resumeAd();
        this.sceneManager.getMainScene().resumeAd();
    }

    public void destroyNativeAd() {
        this.nativeAdView = null;
    }

    public boolean isAdReady() {
        return this.sceneManager.getSplashScene().hasLoadedAd();
    }

    public boolean isLoading() {
        return this.sceneManager.getRewardScene().isLoading();
    }

    public boolean isSuspended() {
        return !this.canShowAd;
    }

    public boolean isConnectAdReady() {
        return this.sceneManager.getMainScene().getAvailableWaterfall() != null;
    }

    public boolean isHomeBannerEnabled() {
        return this.sceneManager.getHomeBannerScene().getOperator().hasAdSources();
    }

    public boolean isConnectResultAdEnabled() {
        return this.sceneManager.getConnectResultScene().getOperator().hasAdSources();
    }

    public boolean isAdFree() {
        return UserManager.getInstance().getUserInfoOrEmpty().ads_free;
    }

    /**
     * Example: a show recorded at elapsed time 1000 ms is still recent at 4000 ms (3000 < 5000)
     * and no longer at 6000 ms. A time of 0 means no show has been recorded, so the answer is
     * false.
     */
    private boolean isRecentlyShown() {
        long lastTime;
        synchronized (this) {
            lastTime = this.lastAdShowTime;
            if (lastTime <= 0) {
                return false;
            }
        }
        if (SystemClock.elapsedRealtime() - lastTime >= TimeUnit.SECONDS.toMillis(5)) {
            return false;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdHolders.PlainHolder plainHolder) {
        // Records the show as not being a connect ad.
        recordAdShow(plainHolder.source, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdHolders.BasicHolder holder) {
        // Counts as a connect-ad show whatever the ad type is, unlike the other holder events,
        // which go through recordAdShow.
        recordShowTime(true);
    }

    @Override
    public boolean canShow(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The exact runtime class must be in the set; subclasses of an ad activity do not match.
        return getAdActivityClasses().contains(activity.getClass());
    }

    @Override
    public void onLeaveApp() {
        this.lastBackgroundTime = System.currentTimeMillis();
    }

    @Override
    public void onFileChooserOpened() {
        // Blocks isSplashEnabled until onWebViewDestroyed is called.
        this.canShowAd = false;
    }

    @Override
    public void onWebViewDestroyed() {
        this.canShowAd = true;
    }

    @Override
    public boolean requestConsent(Activity activity, ConsentCallback callback) {
        return ConsentManager.getInstance().showFormIfNeeded(activity, callback);
    }

    @Override
    public void initSdk(Context context) {
        // Sets the boot flag that isAdEnabled reads, and stamps the boot time that getLastBootTime
        // returns.
        PrefsUtils.put("key_main_boots", true);
        this.lastBootTime = SystemClock.elapsedRealtime();
        getSceneManager().getInterstitialScene().start();
        // The area is refreshed only when analytics has no "ip" target yet.
        if (TextUtils.isEmpty(AnalyticsLogger.getInstance().getTarget("ip"))) {
            TopOnAdHelper.refreshArea();
        }
    }

    @Override
    public boolean hasPendingAd() {
        // Wall-clock based. If onLeaveApp was never called, lastBackgroundTime is 0 and this
        // returns true.
        boolean diff = System.currentTimeMillis() - this.lastBackgroundTime > 10000;
        LogUtils.i("isBackOverTenSeconds ==> " + diff);
        return diff;
    }

    @Override
    public void requestAd(Context context, FrameLayout adLayout) {
        this.sceneManager.getConnectResultScene().attachLayout(context, adLayout);
    }

    @Override
    public boolean isNetworkAvailable() {
        return this.sceneManager.getMainScene().getResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdHolders.RequestHolder requestInfo) {
        recordAdShow(requestInfo.source, true);
    }

    @Deprecated
    public boolean isNativeSwitchOn() {
        return this.sceneManager.getSplashScene().isSplashExpired();
    }

    @Override
    public boolean isAdLoaded() {
        return this.sceneManager.getRewardScene().hasLoadedAd();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickAd(AdHolders.LoaderHolder loaderHolder) {
        // A click also counts as a show, with the same type rules as the plain holder.
        recordAdShow(loaderHolder.source, false);
        List<Long> nowTime = loadClickTimes();
        if (nowTime == null) {
            nowTime = new ArrayList<>();
        }
        // Click times use server time, the same clock loadClickTimes prunes against.
        nowTime.add(Long.valueOf(ServerTimeUtils.getCurrentTime()));
        // The test is for equality, so the report goes out once, on the click that brings the
        // day's count up to ad_max_click. Example: with ad_max_click 5 and four clicks in the last
        // day, this fifth click reports; a sixth does not.
        if (nowTime.size() == AppConfigManager.getInstance().getAppInfo().ad_max_click) {
            LogUtils.w("click over max times");
            String adId = AdmobAdHelper.getAdId();
            ReportManager.getInstance().getAdClickBuilder().start().clickTimes(nowTime.size()).setAdId(adId).build().send();
            ApiClient.getInstance().reportAdClick(adId).as(RxErrorUtils.noopSingleTransformer());
        }
        // Saves the pruned list plus the new click, so expired entries leave the stored list.
        PrefsUtils.put("ad_click_times", JsonUtils.toJson(nowTime));
    }

    @Deprecated
    public boolean isLegacyUnused() {
        return false;
    }

    private void recordAdShow(AdsInfo.AdListBean.AdSourceBean sourceBean, boolean isConnectAd) {
        if (sourceBean != null) {
            // An interstitial always counts as a connect-ad show; a reward video counts as one
            // only when isConnectAd is true; other types record nothing.
            if (AdTypeChecks.isInterstitial(sourceBean.getType(), sourceBean.getAd_type())) {
                recordShowTime(true);
            } else if (!AdTypeChecks.isRewardVideo(sourceBean.getType(), sourceBean.getAd_type())) {
            } else {
                if (isConnectAd) {
                    recordShowTime(true);
                } else {
                    recordShowTime(false);
                }
            }
        }
    }

    @Nullable
    public Activity findAvailableActivity() {
        // Prefers the resumed activity; otherwise it walks the stack in list order and returns the
        // first one that is neither destroyed nor finishing.
        Activity topActivity = ActivityStack.getInstance().getResumedActivity();
        if (isActivityAlive(topActivity)) {
            return topActivity;
        }
        List<WeakReference<Activity>> activities = ActivityStack.getInstance().getActivities();
        if (activities == null || activities.isEmpty()) {
            return topActivity;
        }
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            topActivity = it.next().get();
            if (isActivityAlive(topActivity)) {
                return topActivity;
            }
        }
        // When no activity is alive, this returns the last one examined, which may be a dead
        // activity or null, so callers must check it.
        return topActivity;
    }

    private boolean isActivityAlive(Activity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return false;
        }
        return true;
    }

    @Override
    public void setMuted(boolean isMuted) {
        // Sets the flag read by isVisible; isMuted reads testMode instead.
        this.adShowing = isMuted;
    }

    @Override
    public void cancelTimers() {
        this.sceneManager.getRewardScene().cancel();
    }
}
