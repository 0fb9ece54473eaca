/*
 * Keeps, for the placement its subclass names, an ordered list of ad units built from the
 * configured ad sources, and decides which to load and show. setAdSources, init and the other init
 * methods call reload, which rebuilds the list from units cached by unit id, then units offered
 * through setPreloadedAds, then new ones from createAd, and ends with load unless auto-load is
 * off. load either drives the unit at the set index or tries the last successfully loaded source
 * before the rest in order. Queries prefer ready units over loading ones, and release and
 * takeLoadedAds remove units from the shared list and map.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.user.UserManager;

import java.util.concurrent.ConcurrentHashMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BaseAdLoader2 {

    // 核心数据结构：按 unit_id 管理广告
    private final Map<String, AdUnit> unitAdMap = new ConcurrentHashMap<>();
    /**
     * Units in adSourceList order, rebuilt by refreshAds; unitAdMap above holds the same units by
     * unit id so they outlive a rebuild, and as a ConcurrentHashMap it cannot take null keys,
     * which is why every put and remove checks the unit id first.
     */
    protected final List<AdUnit> ads = new ArrayList<>();

    // 外部配置：逻辑层持有
    private List<AdsInfo.AdListBean.AdSourceBean> adSourceList;
    /**
     * Units offered from outside by unit id; refreshAds removes each one it adopts, so a unit is
     * taken over at most once.
     */
    private Map<String, AdUnit> preloadedAds;

    // Android 基础依赖
    private WeakReference<Context> contextRef;
    /**
     * Layout passed to showInLayout for each newly bound unit; set only by initWithContainer and
     * cleared by release.
     */
    private FrameLayout container;

    private AdListener2 listener = new AdEventReporter();
    private boolean singleMode = false; // false=顺序尝试, true=仅尝试指定索引
    /**
     * Position used in single mode; the default -1 makes loadAtIndex report empty until setIndex
     * gives a value inside the list.
     */
    private int index = -1;

    // 抽象方法：子类必须实现
    protected abstract String getPlacementId();
    protected abstract AdUnit createAd(@Nullable Context context, AdsInfo.AdListBean.AdSourceBean bean);

    /**
     * 同步外部传入的广告列表，智能复用已存在的广告
     */
    private void refreshAds(Map<String, AdUnit> externalAds) {
        // Returns without touching the list when there are no sources, when a context is required
        // but was never set, or when the current list already has a ready or loading unit, so an
        // active load is not thrown away by a rebuild.
        if (CollectionUtils.isEmpty(adSourceList)) return;

        Reference<Context> currentRef = this.contextRef;
        // 校验：如果子类强制要求有效 Context 但我们没有，则跳过加载
        if (isWeakContextRequired() && currentRef == null) return;

        if (CollectionUtils.isNotEmpty(this.ads) && getReadyOrLoadingAd() != null) {
            return;
        }

        this.ads.clear();
        final int size = this.adSourceList.size();
        Context tempContext = currentRef != null ? currentRef.get() : null;

        for (int i = 0; i < size; ++i) {
            AdsInfo.AdListBean.AdSourceBean sourceBean = this.adSourceList.get(i);
            // With the context collected or never set, only interstitial and reward-video sources
            // get a unit.
            if (tempContext == null && !isSupportedSource(sourceBean)) {
                continue;
            }
            // Lookup order is cached unit, then a unit removed from externalAds, then a new one
            // from createAd, and a source whose createAd returns null is skipped. Only new units
            // are bound to the container and cached, and a source with a null unit id is never
            // cached, so it gets a fresh unit on every rebuild.
            AdUnit adUnit = sourceBean.getUnit_id() != null ? this.unitAdMap.get(sourceBean.getUnit_id()) : null;
            if (adUnit == null) {
                if (externalAds != null) {
                    adUnit = externalAds.remove(sourceBean.getUnit_id());
                }
                if (adUnit == null) {
                    adUnit = this.createAd(tempContext, sourceBean);
                }

                if (adUnit == null) continue;

                adUnit.showInLayout(sourceBean, this.container);

                if (sourceBean.getUnit_id() != null) {
                    this.unitAdMap.put(sourceBean.getUnit_id(), adUnit);
                }
            }
            this.ads.add(adUnit);
        }

        // The reward placement stops here, so its units wait for an explicit load call.
        if (!shouldAutoLoad()) return;

        load();
    }

    /**
     * Clears the bad flag and resets every unit so the next load may try all of them again.
     */
    private void cancelAll() {
        for (AdUnit ad : this.ads) {
            ad.setBad(false);
            ad.reset();
        }
    }

    private String getPlacement() {
        return this.getPlacementId();
    }

    /**
     * Loading needs a non-empty list, a non-VIP user, ads enabled in AdController, the placement
     * switch for connect_result and home_banner, and no block reason.
     */
    private boolean canLoad(List<AdUnit> units) {
        if (CollectionUtils.isEmpty(units)) return false;
        if (UserManager.getInstance().isVip()) return false;
        if (!AdController.getInstance().isAdEnabled()) return false;

        if ("connect_result".equals(this.getPlacementId())
                && !AdController.getInstance().isConnectResultAdEnabled()) return false;

        if ("home_banner".equals(this.getPlacementId())
                && !AdController.getInstance().isHomeBannerEnabled()) return false;

        return TextUtils.isEmpty(this.getBlockReason());
    }

    public void load() {
        if (!canLoad(ads)) return;

        Reference<Context> ref = this.contextRef;
        Context ctx = ref == null ? null : ref.get();

        if (this.singleMode) {
            this.loadAtIndex(ctx);
        } else {
            this.loadFirstAvailable(ctx);
        }
    }

    /**
     * Works on the unit at index only: an index outside the list reports onAdEmpty, a unit still
     * loading is reset and restarted, and a unit that is ready is reported through onAdReleased
     * instead of being loaded again.
     */
    private void loadAtIndex(@Nullable Context ctx) {
        if (this.index < 0 || this.index >= this.ads.size()) {
            this.getStrategy().onAdEmpty();
            return;
        }

        AdUnit target = this.ads.get(this.index);
        if (target.isLoading()) {
            target.reset();
        }

        if (!target.isLoading() && !target.isReady()) {
            target.canLoad(ctx);
        } else {
            getStrategy().onAdReleased(target);
        }
    }

    /**
     * Runs up to two passes, each resetting units still loading and skipping bad, ready or loading
     * ones; the first tries only the unit whose unit id AdController stored as last loaded for
     * this placement, the second tries units in order and stops at the first whose canLoad returns
     * true.
     */
    private void loadFirstAvailable(@Nullable Context ctx) {
        String lastPlacement = AdController.getInstance().getPlacementLoaded(this.getPlacementId());

        // --- 策略 1: 优先尝试上次加载成功的广告源 ---
        boolean loaded = false;
        boolean isLost = false;

        if (!TextUtils.isEmpty(lastPlacement)) {
            for (int i = 0, size = ads.size(); i < size; i++) {
                AdUnit ad = ads.get(i);
                if (ad.isLoading()) ad.reset();

                // 跳过无效、已准备好或正在加载的广告
                if (ad.isBad() || ad.isReady() || ad.isLoading()) continue;

                if (lastPlacement.equals(ad.getAdSource().getUnit_id())) {
                    LogUtils.i("load last unit id => " + ad.getAdSource());
                    if (ad.canLoad(ctx)) {
                        loaded = true;
                        // isLost marks that the started unit is the last in the list; with three
                        // units, starting index 2 sets it, starting index 1 does not.
                        isLost = (i == size - 1);
                        break;
                    }
                }
            }
        }

        //策略 2: 常规顺序加载兜底
        if (!loaded) {
            for (int i = 0, size = ads.size(); i < size; i++) {
                AdUnit ad = ads.get(i);
                if (ad.isLoading()) ad.reset();

                if (ad.isBad() || ad.isReady() || ad.isLoading()) continue;

                if (ad.canLoad(ctx)) {
                    loaded = true;
                    isLost = (i == size - 1);
                    break;
                }
            }
        }

        // 结果处理：若无广告可加载或加载的是最后一个广告，重置状态
        if (!loaded || isLost) {
            // When no unit started, or the last one did, every unit is made eligible again and the
            // stored last unit id is set to an empty string, so the next load starts from the head
            // of the list.
            cancelAll();
            AdController.getInstance().markPlacementLoaded(getPlacement(), "");
        }
    }

    @Nullable
    protected String getBlockReason() {
        // The reward placement is blocked only by the user's video-ad limit, every other placement
        // only by the click limit; a non-null reason stops canLoad.
        if ("reward_ads_main".equals(getPlacement())) {
            if (UserManager.getInstance().getUserInfoOrEmpty().is_video_ads_max) {
                return "reward ad reach max";
            }
        } else if (AdController.getInstance().isClickLimitReached()) {
            return "ad reach max click";
        }
        return null;
    }

    public void loadIfNotSingle() {
        if (!this.singleMode) {
            this.load();
        }
    }

    public boolean hasAdSources() {
        return CollectionUtils.isNotEmpty(this.adSourceList);
    }

    /**
     * Only units whose source is of native type count.
     */
    public boolean isLoadingValidAd() {
        for (AdUnit ad : this.ads) {
            if (!this.isValidSource(ad)) continue;
            if (ad.isLoading()) return true;
        }
        return false;
    }

    private boolean isValidSource(AdUnit ad) {
        AdsInfo.AdListBean.AdSourceBean source = ad.getAdSource();
        return source != null && AdTypeChecks.isNative(source.getType(), source.getAd_type());
    }

    private boolean isSupportedSource(AdsInfo.AdListBean.AdSourceBean source) {
        return AdTypeChecks.isInterstitial(source.getType(), source.getAd_type())
                || AdTypeChecks.isRewardVideo(source.getType(), source.getAd_type());
    }

    public AdListener2 getStrategy() {
        return this.listener;
    }

    protected boolean shouldAutoLoad() {
        return !"reward_ads_main".equals(this.getPlacementId());
    }

    public void init(Context context) {
        this.setContext(context);
        this.reload();
    }

    public void initWithContainer(Context context, FrameLayout container) {
        this.setContext(context);
        this.container = container;
        this.reload();
    }

    /**
     * Both branches set the context and reload, so the result matches init whether or not a
     * context was set before.
     */
    public void reinit(Context context) {
        if (this.contextRef != null) {
            this.setContext(context);
            this.reload();
        } else {
            this.init(context);
        }
    }

    protected boolean isWeakContextRequired() {
        return false;
    }

    @Deprecated
    public boolean legacyFlag() {
        return false;
    }

    private void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Stores the list and reloads at once, so sources set before any init are built without a
     * context.
     */
    public void setAdSources(String placement, List<AdsInfo.AdListBean.AdSourceBean> sources) {
        this.adSourceList = sources;
        this.reload();
    }

    public void setAdSourceList(List<AdsInfo.AdListBean.AdSourceBean> sources) {
        this.setAdSources(null, sources);
    }

    public void setStrategy(@NonNull AdListener2 listener) {
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSingleMode(boolean single) {
        this.singleMode = single;
    }

    public void setPreloadedAds(Map<String, AdUnit> preload) {
        this.preloadedAds = preload;
    }

    /**
     * Silent, non-auto-load or closeable requests are rejected before any unit is looked at;
     * otherwise the first ready unit, or failing that a loading one, is asked to show, and only a
     * show that returns true is recorded through accept with the unit's source and type.
     */
    public boolean tryShow(@Nullable Activity activity, String placement, AdRequestInfo config) {
        if (config.getListener().silent || !config.getListener().autoLoad) {
            return config.getListener().rejectShow();
        }
        if (config.getListener().closeable) {
            return config.getListener().rejectShow();
        }

        if (CollectionUtils.isNotEmpty(this.ads)) {
            AdUnit pickAds = this.getReadyOrLoadingAd();
            if (pickAds != null) {
                if (pickAds.show(activity, placement, config)) {
                    return config.getListener().accept(pickAds.getAdSource(), pickAds.getAdType());
                }
            }
        }
        return config.getListener().rejectShow();
    }

    @Deprecated
    public void onLegacyEvent(String flag) {
    }

    /**
     * Drops the context and container, keeps interstitial and reward-video units, and for every
     * other unit calls prepare and removes it from both the list and the unit-id map through the
     * iterator.
     */
    public void release() {
        this.contextRef = null;
        this.container = null;
        if (this.ads.isEmpty()) return;
        Iterator<AdUnit> iterator = ads.iterator();
        while (iterator.hasNext()) {
            AdUnit ad = iterator.next();
            AdsInfo.AdListBean.AdSourceBean source = ad.getAdSource();
            if (source != null && isSupportedSource(source)) continue;

            ad.prepare();
            iterator.remove();
            if (source != null && source.getUnit_id() != null) {
                unitAdMap.remove(source.getUnit_id());
            }
        }
    }

    protected void setLoadTime(AdUnit ad, long l) {
        // Only ExpiringAdLoader units get the timestamp; others are left as they are.
        if (ad instanceof ExpiringAdLoader) {
            ((ExpiringAdLoader) ad).refreshIfExpired(l);
        }
    }

    public void reload() {
        this.refreshAds(this.preloadedAds);
    }

    /**
     * Closes native units only, and only when this loader's placement is splash or main; the two
     * close methods below do the same for home_banner and connect_result.
     */
    public void closeSplashAds() {
        String placement = this.getPlacement();
        for (AdUnit ad : this.ads) {
            if (!this.isValidSource(ad)) continue;
            if ("splash".equals(placement) || "main".equals(placement)) {
                ad.close();
            }
        }
    }

    public void closeHomeBannerAds() {
        String placement = this.getPlacement();
        for (AdUnit ad : this.ads) {
            if (!this.isValidSource(ad)) continue;

            if ("home_banner".equals(placement)) {
                ad.close();
            }
        }
    }

    public void closeConnectResultAds() {
        String placement = this.getPlacement();
        for (AdUnit ad : this.ads) {
            if (!this.isValidSource(ad)) continue;

            if ("connect_result".equals(placement)) {
                ad.close();
            }
        }
    }

    /**
     * Hands over a copy of every cached unit and empties the map, the list and the preloaded map,
     * leaving the loader with nothing until new units are offered or built.
     */
    public Map<String, AdUnit> takeLoadedAds() {
        this.preloadedAds = null;
        Map<String, AdUnit> copy = new HashMap<>(this.unitAdMap);
        this.unitAdMap.clear();
        this.ads.clear();
        return copy;
    }

    public boolean hasLoadingAd(AdUnit.AdFilter filter) {
        for (AdUnit ad : this.ads) {
            if (ad == null) continue;
            AdsInfo.AdListBean.AdSourceBean bean = ad.getAdSource();
            if (bean == null || !filter.matches(bean)) continue;
            if (ad.isLoading()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasReadyAd() {
        if (CollectionUtils.isEmpty(this.ads)) {
            return false;
        }
        return findReadyAd(AdUnit.expiredFilter) != null;
    }

    public boolean hasCachedAd(AdUnit.AdFilter filter) {
        for (AdUnit ad : this.ads) {
            if (ad == null) continue;
            AdsInfo.AdListBean.AdSourceBean bean = ad.getAdSource();
            if (bean == null || !filter.matches(bean)) continue;
            if (ad.isShowing()) {
                return true;
            }
        }
        return false;
    }

    // 查找就绪的广告
    public AdUnit findReadyAd(AdUnit.AdFilter filter) {
        // The first matching ready unit wins at once; otherwise the last matching loading unit
        // seen is returned, or null, and each unit gets the current time through setLoadTime
        // before it is judged.
        AdUnit result = null;
        long timestamp = System.currentTimeMillis();

        for (AdUnit ad : this.ads) {
            if (ad == null) continue;
            this.setLoadTime(ad, timestamp);

            AdsInfo.AdListBean.AdSourceBean bean = ad.getAdSource();
            if (bean == null || !filter.matches(bean)) continue;

            if (ad.isReady()) {
                return ad; // 找到最佳结果，立即返回
            }
            if (ad.isLoading()) {
                result = ad; // 记录备选结果
            }
        }
        return result;
    }

    public List<AdUnit> getReadyAds() {
        List<AdUnit> readyList = new LinkedList<>();
        for (AdUnit ad : this.ads) {
            if (ad.isReady()) {
                readyList.add(ad);
            }
        }
        return readyList;
    }

    /**
     * Same choice as findReadyAd without a filter: for units [loading A, loading B, ready C] it
     * returns C, for [loading A, loading B] it returns B.
     */
    public AdUnit getReadyOrLoadingAd() {
        AdUnit fallback = null;
        long ts = System.currentTimeMillis();

        for (AdUnit ad : this.ads) {
            this.setLoadTime(ad, ts);
            if (ad.isReady()) {
                return ad;
            }
            if (ad.isLoading()) {
                fallback = ad;
            }
        }
        return fallback;
    }

    public AdUnit findFirstReadyAd() {
        for (AdUnit ad : this.ads) {
            if (ad.isReady()) {
                return ad;
            }
        }
        return null;
    }

    @Deprecated
    public boolean legacyCheck() {
        throw new RuntimeException("Deprecated");
    }

    @Deprecated
    public boolean legacyVerify() {
        throw new RuntimeException("Deprecated");
    }
}
