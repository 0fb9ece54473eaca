/*
 * Loads ad sources through one or more loader slots in timed rounds and shows the highest-priced
 * ready ad. loadAdSources splits the sources into priority tiers and gives each tier its own slot,
 * or puts every source in one slot on low memory or a single tier. It also moves ads already
 * loaded by the previous slots into the new ones. tryLoad starts a round on every slot. The round
 * then advances through startLoad, either when the shared WaterfallListener sees its loaded ads
 * all end, or when the AdTimeoutScheduler timeout fires. show and showFromList gather ready ads
 * from the slots, sort them by price and show the first one that succeeds.
 */
package com.melnovio.common.ad.patch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.ad.AdListener2;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdShowConfig;
import com.melnovio.common.ad.AdUnit;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.utils.AppExitInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdWaterfall extends PatchBaseCallback {
    /**
     * Rebuilt on every loadAdSources call and read directly by subclasses.
     */
    protected final List<AdSlot> slots = new ArrayList<>();
    private final AdTimeoutScheduler scheduler;
    private final Callable<BaseAdLoader2> loaderFactory;
    /**
     * Bound once to startLoad, so every WaterfallListener and the timeout advance through the same
     * entry point.
     */
    private final Runnable advanceTask;
    private String placementId;
    private String adUnitKey;
    private List<AdsInfo.AdListBean.AdSourceBean> adSources;
    /**
     * Set by loadAdSources: 1 for a single slot, otherwise the number of distinct priorities.
     */
    private int maxRounds = 0;
    /**
     * Becomes 1 when a round starts; tryLoad passes currentRound - 1 to each loader as its index,
     * and rollbackRound can step it back.
     */
    private int currentRound = 0; // 当前加载轮次 初始值为0
    /**
     * Held weakly; loadAdSources uses these to prepare freshly built slots.
     */
    private WeakReference<Context> contextRef = null;
    private WeakReference<FrameLayout> layoutRef = null;
    /**
     * Set by startLoad and cleared whenever tryLoad ends without starting a round.
     */
    private volatile boolean loading = false;
    public AdWaterfall(AdTimeoutScheduler sched, Callable<BaseAdLoader2> factory) {
        scheduler = sched;
        loaderFactory = factory;
        advanceTask = this::startLoad;
    }

    private static <T> T dereference(WeakReference<T> ref) {
        return ref == null ? null : ref.get();
    }

    /**
     * Each tier takes the next unused source from every priority bucket and is then sorted by the
     * source's own compareTo. Example: priorities a=1, b=1, c=2 give buckets {1:[a,b], 2:[c]}, two
     * passes, and tiers [a,c] and [b]. Null input gives no tiers, and the input list is left
     * unmodified.
     */
    private static List<List<AdsInfo.AdListBean.AdSourceBean>> groupByPriority(final List<AdsInfo.AdListBean.AdSourceBean> items) {
        if (items==null) {
            return new ArrayList<>();
        }
        final Map<Integer, List<AdsInfo.AdListBean.AdSourceBean>> grouped = new HashMap<>();
        for (final AdsInfo.AdListBean.AdSourceBean item : items) {
            List<AdsInfo.AdListBean.AdSourceBean> bucket = grouped.get(item.getPriority());
            if (bucket == null) {
                grouped.put(item.getPriority(), bucket = new ArrayList<>());
            }
            bucket.add(item);
        }
        final List<List<AdsInfo.AdListBean.AdSourceBean>> batches = new ArrayList<>();
        // The number of passes equals the size of the largest priority bucket.
        int numberOfLevels = 0;
        for (final List<AdsInfo.AdListBean.AdSourceBean> bucket : grouped.values()) {
            if (bucket.size() > numberOfLevels) {
                numberOfLevels = bucket.size();
            }
        }
        // One priority stays one tier, so loadAdSources hands the whole list to a single slot.
        if (grouped.size() <= 1) {
            // With one bucket this yields a single tier holding only that bucket's first source;
            // with no buckets it yields no tiers.
            numberOfLevels = grouped.size();
        }

        // 每一层从每个优先级各取一个广告源
        for (int i = 0; i < numberOfLevels; i++) {
            final List<AdsInfo.AdListBean.AdSourceBean> tier = new ArrayList<>();
            // HashMap key order does not matter here because each tier is sorted afterwards.
            for (final int key : grouped.keySet()) {
                final List<AdsInfo.AdListBean.AdSourceBean> items2 = grouped.get(key);
                if (items2 != null && !items2.isEmpty()) {
                    tier.add(items2.remove(0));
                }
            }
            if (!tier.isEmpty()) {
                Collections.sort(tier);
                batches.add(tier);
            }
        }
        return batches;
    }

    /**
     * Key extractors for the API 24 comparator chain in loadAdSources.
     */
    private static int priorityOf(Pair<AdsInfo.AdListBean.AdSourceBean, Integer> p) {
        return p.first.getPriority();
    }

    private static int orderOf(Pair<AdsInfo.AdListBean.AdSourceBean, Integer> p) {
        return p.second;
    }

    /**
     * Gives the same order as that chain: ascending priority, then the ascending second value. It
     * is used below API 24, where Comparator.comparingInt is unavailable.
     */
    private static int comparePairs(Pair<AdsInfo.AdListBean.AdSourceBean, Integer> a, Pair<AdsInfo.AdListBean.AdSourceBean, Integer> b) {
        //先比较优先级 值小的在前
        int cmp = Integer.compare(a.first.getPriority(), b.first.getPriority());
        if (cmp == 0) {
            //优先级相同时，比较第二个值，值小的在前
            cmp = Integer.compare(a.second, b.second);
        }
        return cmp;
    }

    private static void logEvent(String event, String code) {

    }

    /**
     * Sorts items in place by descending price and tries each in turn. The first successful show
     * returns whatever the listener's accept gives for that source and type. If nothing shows,
     * including when the list is empty, the result comes from rejectShow.
     */
    private static boolean tryShowList(Activity activity, List<AdUnit> items, String placementId,@NonNull AdRequestInfo info) {
        sortByPrice(items);
        for (AdUnit instance : items) {
            if (instance.show(activity, placementId, info)){
                AdsInfo.AdListBean.AdSourceBean adSource=instance.getAdSource();
                return info.getListener().accept(adSource,instance.getAdType());
            }
        }
        return info.getListener().rejectShow();
    }

    public static boolean showFromList(Activity activity, String placementId, List<AdWaterfall> items,@NonNull AdRequestInfo info) {
        return AdWaterfall.showFromListWith(activity, placementId, items, info, AdUnit.failedFilter);
    }

    /**
     * Rejects before collecting when the listener is silent, has autoLoad off or is closeable.
     * Otherwise it merges the filtered ready ads of every given waterfall into one price-ordered
     * attempt. setItemCount receives the list before the null or empty check.
     */
    public static boolean showFromListWith(Activity activity, String placementId, List<AdWaterfall> items,@NonNull AdRequestInfo info, @NonNull AdUnit.AdFilter filter) {
        if (info.getListener().silent || !info.getListener().autoLoad) {
            return info.getListener().rejectShow();
        }
        if (info.getListener().closeable) {
            return info.getListener().rejectShow();
        }
        info.getListener().setItemCount(items);
        if (items == null || items.isEmpty()) {
            return info.getListener().rejectShow();
        }
        return tryShowList(activity, collectFrom(items, info, filter), placementId,info);
    }

    private static List<AdUnit> sortByPrice(List<AdUnit> items) {
        Collections.sort(items, (o1, o2) -> comparePrice(o1, o2));
        return items;
    }

    private static int comparePrice(AdUnit o1, AdUnit o2) {
        return compareSourcePrice(o1.getAdSource(), o2.getAdSource());
    }

    /**
     * The negated comparison puts higher prices first, and a null source counts as price 0.
     * Example: prices 5 and 3 give Long.compare 1, negated to -1, so the 5 sorts first.
     */
    private static int compareSourcePrice(AdsInfo.AdListBean.AdSourceBean s1, AdsInfo.AdListBean.AdSourceBean s2) {
        return -Long.compare(s1 == null ? 0L : s1.getAd_price(), s2 == null ? 0L : s2.getAd_price());
    }

    /**
     * Reuses the first remaining old slot, or else builds one from the factory loader. A factory
     * exception propagates to loadAdSources' catch.
     */
    private AdSlot obtainSlot(List<AdSlot> pool, int priority) throws Exception {
        AdSlot slot;
        if (pool.isEmpty()) {
            slot = new AdSlot(loaderFactory.call());
        } else {
            slot = pool.remove(0);
        }
        slot.order = priority;
        return slot;
    }

    /**
     * When the loader already has a PatchAdCallback strategy, only its listener is swapped.
     * Otherwise the strategy is replaced by a new PatchAdCallback. A null listener is passed on as
     * is.
     */
    private void attachListener(@NonNull AdSlot slot, @Nullable WaterfallListener listener) {
        AdListener2 current = slot.loader.getStrategy();
        if (current instanceof PatchAdCallback) {
            ((PatchAdCallback) current).setListener(listener);
        } else {
            current = new PatchAdCallback(listener);
        }
        slot.loader.setStrategy(current);
    }

    /**
     * Gathers the ready ads that pass the filter from all slots, refreshing expiring ads first. On
     * showConfig, setPriority receives every ad seen and setTimeout receives the null or not-ready
     * ones. Filtered-out ads count only in the total. Example: one null, one filtered and one
     * ready ad give 3 and 1, with one ad returned.
     */
    private List<AdUnit> collectReady(AdShowConfig showConfig, AdUnit.AdFilter filter) {
        final List<AdUnit> matched = new ArrayList<>(this.slots.size());
        final long now = System.currentTimeMillis();
        int allCount = 0;
        int hitCount = 0;
        for (AdSlot slot : this.slots) {
            final List<AdUnit> ads = slot.loader.getReadyAds();
            if (ads != null && !ads.isEmpty()) {
                for (AdUnit ad : ads) {
                    allCount++;
                    refreshTimestamp(ad, now);
                    if (ad == null) {
                        hitCount++;
                    } else if (!filter.matches(ad.getAdSource())) {
                        continue;
                    } else if (ad.isReady()) {
                        matched.add(ad);
                    } else {
                        hitCount++;
                    }
                }
            }
        }
        super.onItemsLoaded(matched);
        showConfig.setPriority(allCount).setTimeout(hitCount);
        return matched;
    }

    /**
     * Only ExpiringAdLoader units are refreshed; instanceof is false for null, so null units are
     * ignored.
     */
    private static void refreshTimestamp(AdUnit unit, long timestamp) {
        if (unit instanceof ExpiringAdLoader) {
            ((ExpiringAdLoader) unit).refreshIfExpired(timestamp);
        }
    }

    /**
     * Concatenates each waterfall's result in list order, passing the request's listener as the
     * AdShowConfig; tryShowList re-sorts everything by price.
     */
    private static List<AdUnit> collectFrom(List<AdWaterfall> slotGroups, @NonNull AdRequestInfo requestInfo, @NonNull AdUnit.AdFilter filter) {
        final List<AdUnit> result = new ArrayList<>();
        if (slotGroups == null || slotGroups.isEmpty()) {
            return result;
        }
        for (AdWaterfall slotGroup : slotGroups) {
            result.addAll(slotGroup.collectReady(requestInfo.getListener(), filter));
        }
        return result;
    }

    private void clearLoading() {
        loading = false;
    }

    /**
     * Starts the next round on every slot unless a ready ad exists or all rounds are used; with
     * cycleIfFull, the count wraps to round 1. Returns true only when a round started and more
     * remain. Example: maxRounds 3, currentRound 3, cycleIfFull true: reset to 0, round 1 loads
     * with index 0, and the result is 1 < 3, true.
     */
    private boolean tryLoad(boolean cycleIfFull) {
        boolean ready = hasReadyInstance();
        boolean isLoading = false;
        if (ready) {
            clearLoading();
            return isLoading;
        } else if (currentRound >= maxRounds) {
            clearLoading();
            if (!cycleIfFull) {
                return isLoading;
            }
            currentRound = 0;
        }

        currentRound++;
        if (slots.isEmpty()) {
            clearLoading();
        } else {
            // A single slot gets a null listener, so no WaterfallListener advances its rounds;
            // several slots share one listener per round.
            WaterfallListener listener = slots.size() == 1 ? null : newListener(currentRound);
            for (final AdSlot slot : slots) {
                slot.loader.setIndex(currentRound - 1);
                attachListener(slot, listener);
                slot.loader.load();
            }
            // release clears callbackScheduled and fires onDone only if ads arrived during the
            // loads and all have already ended.
            if (listener != null) {
                listener.release();
            }
            // Arms the timeout that calls startLoad if this round stalls, replacing any earlier
            // one.
            scheduler.schedule(this);
            isLoading = currentRound < maxRounds;
        }
        return isLoading;
    }

    /**
     * Steps back only when the caller's round is still current and positive, so a stale listener
     * cannot alter a later round. Example: currentRound 2 and round 2 give 1, so the next tryLoad
     * repeats index 1.
     */
    private void rollbackRound(int round) {
        if (currentRound == round && round > 0) {
            currentRound = round - 1;
        }
    }

    /**
     * Marks round 1 as started when an ad loads before any round has run, for example under
     * loadAdSources' own listener. The timeout is armed only when more than one round exists.
     */
    private void markLoading() {
        if (currentRound > 0) {
            return;
        }
        currentRound = 1;
        if (currentRound >= maxRounds) {
            return;
        }
        scheduler.schedule(this);
    }

    /**
     * Cancels the pending timeout first, since tryLoad arms a fresh one when it starts a round.
     * Unlike forceLoadNext, it never wraps past maxRounds.
     */
    private void startLoad() {
        loading = true;
        scheduler.cancel(this);
        tryLoad(false);
    }

    /**
     * Looks only at each slot's first ready ad, refreshing it if it is expiring.
     */
    private boolean hasReadyInstance() {
        final long now = System.currentTimeMillis();
        for (AdSlot slot : slots) {
            final AdUnit unit = slot.loader.findFirstReadyAd();
            refreshTimestamp(unit, now);
            if (unit != null && unit.isReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * These checks differ only in the filter given to hasLoadingAd; any matching slot gives true,
     * and an empty slot list gives false.
     */
    public boolean hasPlayableLoaded() {
        final AdUnit.AdFilter filter = AdUnit.loadedFilter;
        for (AdSlot slot : this.slots) {
            if (slot.loader.hasLoadingAd(filter)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlayableReady() {
        final AdUnit.AdFilter filter = AdUnit.readyFilter;
        for (AdSlot slot : this.slots) {
            if (slot.loader.hasLoadingAd(filter)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Uses hasCachedAd instead of hasLoadingAd, with the ready filter.
     */
    public boolean hasDisplayableReady() {
        final AdUnit.AdFilter filter = AdUnit.readyFilter;
        for (AdSlot slot : this.slots) {
            if (slot.loader.hasCachedAd(filter)) {
                return true;
            }
        }
        return false;
    }


    public boolean hasPlayableFailed() {
        final AdUnit.AdFilter filter = AdUnit.failedFilter;
        for (AdSlot slot : this.slots) {
            if (slot.loader.hasLoadingAd(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null ready ad in slot order, or null.
     */
    public AdUnit firstLoadedInstance() {
        AdUnit first = null;
        for(AdSlot slot:slots){
            first =  slot.loader.findFirstReadyAd();
            if(first!=null){
                break;
            }
        }
        return first;
    }
    /**
     * Same scan, using getReadyOrLoadingAd.
     */
    public AdUnit firstPendingInstance() {
        AdUnit first = null;
        for(AdSlot slot:slots){
            first =  slot.loader.getReadyOrLoadingAd();
            if(first!=null){
                break;
            }
        }
        return first;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Counts slots that hold a ready ad, not ads: a slot with three ready ads adds 1.
     */
    public int countLoaded() {
        int cnt = 0;
        for (AdSlot slot : slots) {
            if (slot.loader.findFirstReadyAd() != null) {
                cnt++;
            }
        }
        return cnt;
    }

    public boolean isSourcesEmpty() {
        return CollectionUtils.isEmpty(adSources);
    }
    public boolean hasAdSources() {
        return adSources != null && !adSources.isEmpty();
    }

    /**
     * Wraps to round 1 after the last round, and neither sets loading nor cancels the timeout;
     * tryLoad re-arms the timeout if a round starts.
     */
    public void forceLoadNext() {
        tryLoad(true);
    }

    public void onTimeout() {
        startLoad();
    }

    /**
     * Remembers context and container weakly so loadAdSources can bind later slots; returns false
     * when there are no slots.
     */
    public boolean bindViews(Context context, FrameLayout nativeView) {
        contextRef = new WeakReference<>(context);
        layoutRef = new WeakReference<>(nativeView);
        int viewed = 0;
        for (AdSlot slot : slots) {
            slot.loader.initWithContainer(context, nativeView);
            viewed++;
        }
        return viewed > 0;
    }

    /**
     * Rebuilds the slots for a new source list. Ads the old slots loaded are taken out and handed
     * to every new slot, and old slots are reused before new ones are built. Low memory puts all
     * sources in one slot sorted by priority, and a single tier puts the unsorted list in one
     * slot. Otherwise each tier gets a single-mode slot and maxRounds is the number of priorities.
     * Example: a=1, b=1, c=2 give slots [a,c] and [b].
     */
    public void loadAdSources(String adUnitKey, @Nullable List<AdsInfo.AdListBean.AdSourceBean> adList) {
        if (adList == null) {
            adList = new ArrayList<>();
        }
        // Grouping is skipped on low memory, leaving maxDepth 0 until maxRounds is set to 1 below.
        boolean lm = AppExitInfoUtils.hasLowMemoryFlag();
        List<List<AdsInfo.AdListBean.AdSourceBean>> segments=null;
        int segmentSize = 0, maxDepth = 0;
        if (!lm) {
            segments = groupByPriority(adList);
            segmentSize = segments.size();
            for (List<AdsInfo.AdListBean.AdSourceBean> segment : segments) {
                if (maxDepth < segment.size()) {
                    maxDepth = segment.size();
                }
            }
        }
        this.adUnitKey = adUnitKey;
        placementId = adUnitKey;
        adSources = adList;
        maxRounds = maxDepth;
        // The copy keeps the old slots after clear; collectAndCleanup empties them before
        // obtainSlot hands them out again.
        final List<AdSlot> oldSlots = new ArrayList<>(slots);
        slots.clear();
        final Map<String, AdUnit> carried;
        carried = AdSlot.collectAndCleanup(oldSlots);
        try {
            if (lm) {
                maxRounds = 1;
                final AdSlot slot = obtainSlot(oldSlots, Integer.MAX_VALUE);
                slot.loader.setSingleMode(false);
                slot.loader.setIndex(-1);
                final List<Pair<AdsInfo.AdListBean.AdSourceBean, Integer>> entries = new LinkedList<>();
                final int total = adList.size();

                // Every entry carries the same second value, which therefore never breaks ties.
                // Equal priorities keep input order because Collections.sort is stable.
                for (int j = 0; j < total; j++) {
                    entries.add(new Pair<>(adList.get(j), total - 1));
                }

                // Comparator.comparingInt needs API 24, so older devices use comparePairs for the
                // same order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Collections.sort(entries, Comparator.comparingInt(AdWaterfall::priorityOf)
                            .thenComparingInt(AdWaterfall::orderOf));
                } else {
                    Collections.sort(entries, (o1, o2) -> comparePairs(o1, o2));
                }

                final List<AdsInfo.AdListBean.AdSourceBean> sorted = new ArrayList<>(entries.size());
                for (Pair<AdsInfo.AdListBean.AdSourceBean, Integer> entry : entries) {
                    sorted.add(entry.first);
                }

                slot.loader.setPreloadedAds(carried);
                slot.loader.setAdSourceList(sorted);
                slots.add(slot);
            } else if (segmentSize <= 1) {
                // Reached with no sources, one priority, or several priorities used once each.
                // Example: a=1, c=2 form the single tier [a,c], yet the whole adList goes to one
                // slot with maxRounds 1.
                maxRounds = 1;
                final AdSlot slot = obtainSlot(oldSlots, Integer.MAX_VALUE);
                slot.loader.setSingleMode(false);
                slot.loader.setIndex(-1);
                slot.loader.setPreloadedAds(carried);
                slot.loader.setAdSourceList(adList);
                slots.add(slot);
            } else {
                // One listener covers the first load of all tier slots as round 1. It is released
                // only after every slot has its sources.
                final WaterfallListener listener = newListener(1);
                for (int x = 0; x < segments.size(); x++) {
                    // Earlier tiers get larger order values: three tiers get 3, 2 and 1.
                    final AdSlot slot = obtainSlot(oldSlots, segments.size() - x);
                    slot.loader.setSingleMode(true);
                    slot.loader.setIndex(0);
                    attachListener(slot, listener);
                    slots.add(slot);
                }
                for (int i = 0; i < segments.size(); i++) {
                    // Every slot receives the same carried map object.
                    slots.get(i).loader.setPreloadedAds(carried);
                    slots.get(i).loader.setAdSourceList(segments.get(i));
                }
                listener.release();
            }
        } catch (Throwable th) {
            // A failure here, such as from the loader factory, is only printed; slots stay as
            // built so far, and view preparation below still runs.
            th.printStackTrace();
        }

        final Context context = dereference(contextRef);
        final FrameLayout container = dereference(layoutRef);
        // Nothing is prepared unless a context is remembered. A live container means bindViews;
        // otherwise preload runs.
        if (context == null) {
            return;
        }
        if (container == null) {
            preload(context);
        } else {
            bindViews(context, container);
        }
    }

    public void init(Context context) {
        // The stored container is kept, so a later loadAdSources may still bind views.
        contextRef = new WeakReference<>(context);
        for (AdSlot loader : slots) {
            loader.loader.reinit(context);
        }
    }

    /**
     * Same rejections as showFromListWith, limited to this waterfall's slots; setItemCount
     * receives the slots list.
     */
    public boolean show(Activity activity, String placementId,@NonNull AdRequestInfo info) {
        if (info.getListener().closeable) {
            return info.getListener().rejectShow();
        }
        if (info.getListener().silent || !info.getListener().autoLoad) {
            return info.getListener().rejectShow();
        }
        AdUnit.AdFilter filter = AdUnit.failedFilter;
        info.getListener().setItemCount(slots);
        return tryShowList(activity, collectReady(info.getListener(), filter), placementId,info);
    }

    public void releaseViews() {
        // With both references gone, later loadAdSources calls prepare nothing until init, preload
        // or bindViews supplies a context.
        contextRef = null;
        layoutRef = null;
        for (AdSlot slot : slots) {
            slot.loader.release();
        }
    }

    public void preload(Context context) {
        // layoutRef is left as it is, so a container that is still alive is used again by
        // loadAdSources.
        contextRef = new WeakReference<>(context);
        for (final AdSlot slot : slots) {
            slot.loader.init(context);
        }
    }

    public void cleanupInstances() {
        for (AdSlot slot : this.slots) {
            slot.loader.closeSplashAds();
        }
    }

    public boolean hasAnyReady() {
        for (AdSlot slot : this.slots) {
            if (slot.loader.hasReadyAd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The round number feeds rollbackRound, and advanceTask is the completion action.
     */
    private  WaterfallListener newListener(int idx) {
        return new WaterfallListener(adUnitKey, this, idx, advanceTask);
    }

    /**
     * Pairs one loader with the order given by obtainSlot.
     */
    protected static class AdSlot {
        protected final BaseAdLoader2 loader;
        protected int order;

        protected AdSlot(BaseAdLoader2 e) {
            loader = e;
        }

        /**
         * Moves the loaded ads of every slot into one map under their loader keys. When two slots
         * share a key, the later slot's ad wins and the earlier one is cleaned up. A slot whose
         * takeover throws contributes nothing.
         */
        public static Map<String, AdUnit> collectAndCleanup(List<AdSlot> slots) {
            final Map<String, AdUnit> carry = new HashMap<>();
            final List<AdUnit> toCleanup = new ArrayList<>();
            for (final AdSlot slot : slots) {
                final Map<String, AdUnit> items = slot.takeInstances();
                if (items != null && !items.isEmpty()) {
                    for (Map.Entry<String, AdUnit> e : items.entrySet()) {
                        AdUnit old = carry.put(e.getKey(), e.getValue());
                        if (old != null) {
                            toCleanup.add(old);
                        }
                    }
                }
            }
            cleanupAll(toCleanup);
            return carry;
        }

        /**
         * Each cleanup is isolated so one failure cannot stop the rest; null entries are skipped.
         */
        private static void cleanupAll(@Nullable Collection<AdUnit> items) {
            if (items == null || items.isEmpty()) {
                return;
            }

            for (AdUnit instance : items) {
                try {
                    if (instance == null) {
                        continue;
                    }
                    instance.cleanup();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the loader's preloaded ads after taking its loaded ones; returns null if either
         * call throws.
         */
        private Map<String, AdUnit> takeInstances() {
            try {
                Map<String, AdUnit> carry = loader.takeLoadedAds();
                loader.setPreloadedAds(null);
                return carry;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Tracks the ads loaded during one round across all slots and runs onDone, the waterfall's
     * startLoad, when the round drains. idle turns false on the first load and true again once
     * nothing is pending. callbackScheduled lets onDone run once until release clears it.
     */
    private static class WaterfallListener implements PatchAdCallback.AdEventListener {
        private final Set<AdUnit> pendingInstances = new LinkedHashSet<>();
        private final AtomicBoolean idle = new AtomicBoolean(true);
        private final AtomicBoolean callbackScheduled = new AtomicBoolean(false);
        private final String placementKey;
        private final AdWaterfall waterfall;
        private final Runnable onDone;
        private final int roundIndex;
        private int loadedCount;
        private int failedCount;
        private int closedCount;

        public WaterfallListener(String placementId, AdWaterfall waterfall, int roundIndex, Runnable onDoneCallback) {
            this.placementKey = placementId;
            this.waterfall = waterfall;
            this.onDone = onDoneCallback;
            this.roundIndex = roundIndex;
        }

        private void runCallbackOnce() {
            if (onDone != null && callbackScheduled.compareAndSet(false, true)) {
                onDone.run();
            }
        }

        /**
         * Fires only after at least one load since the last idle point and once nothing is
         * pending, so an error with no prior load does nothing.
         */
        private void finishIfIdle() {
            if (pendingInstances.isEmpty() && idle.compareAndSet(false, true)) {
                runCallbackOnce();
            }
        }

        private void updateRoundIndex() {
            // A shown ad rolls the round back so the next round repeats it. Once nothing is
            // pending, the next round then starts without the idle check.
            waterfall.rollbackRound(roundIndex);
            if (pendingInstances.isEmpty()) {
                runCallbackOnce();
            }
        }

        public void release() {
            callbackScheduled.set(false);
            finishIfIdle();
        }

        @Override
        public void onAdShown(AdUnit unit) {
            pendingInstances.remove(unit);
            closedCount++;
            updateRoundIndex();
        }

        @Override
        public void onAdLoaded(AdUnit unit) {
            pendingInstances.add(unit);
            // The first load after idle resets the counters and marks the round as started on the
            // waterfall; the set ignores a unit reported twice.
            if (idle.compareAndSet(true, false)) {
                closedCount = 0;
                failedCount = 0;
                loadedCount = 0;
                waterfall.markLoading();
            }
            loadedCount++;
        }

        @Override
        public void onAdReported(AdUnit unit, String errorCode, String an, String at) {
            // Only units seen loading count as failures, but the idle check runs either way.
            boolean existed = pendingInstances.remove(unit);
            if (existed) {
                failedCount++;
            }
            finishIfIdle();
        }
        @Override
        public void onAdError(AdUnit unit, Throwable errorCode) {
            boolean existed = pendingInstances.remove(unit);
            if (existed) {
                failedCount++;
            }
            finishIfIdle();
        }
    }


}
