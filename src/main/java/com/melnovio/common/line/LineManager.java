/*
 * Keeps the app's in-memory catalogue of countries, regions and server lines, and tracks which
 * region the user has selected. handleLines rebuilds that catalogue from the cached country and
 * region response. It groups lines by region id, refills the fixed fastest and free virtual
 * regions in place, reconciles the current selection against the new list, and restarts background
 * line tests. Test results come back through updatePing, updateUdping and updateAvailability into
 * lineResults, and are copied onto fresh LineInfo objects on the next rebuild. Selection, history
 * and the lazily loaded beta region are persisted in preferences, several multi-step selection
 * changes run under this object's lock, and the class also builds site-link item lists and stores
 * the chosen protocol.
 */
package com.melnovio.common.line;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.entity.SnsConfig;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.entity.LineResult;
import com.melnovio.common.line.ping.PingBean;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.RequestCounter;
import com.squareup.picasso.Picasso;

import d6.ConnectData;

import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton whose constructor restores the last saved selection from preferences,
 * using UserManager's user id to pick the key.
 */
public class LineManager {
    /**
     * The stored key is this prefix plus the current user id, so each user has a separate saved
     * region.
     */
    private static final String KEY_SELECT_REGION = "history_region";
    private static final String KEY_PROTO = "KEY_SELECT_VPN_MODE";
    public static final String USER_KEY_SUFFIX = "user";

    /**
     * Current background line-test subscription, replaced by restartTestSubscription and reset to
     * null by its doFinally only while no newer run has taken its place.
     */
    private io.reactivex.disposables.Disposable testDisposable;
    private static volatile LineManager instance;

    private List<CountryRegionLines.Country> countries;

    private final List<RegionList.Region> regions;
    /**
     * fastestRegion and freeRegion are fixed virtual regions whose line lists are cleared and
     * refilled in place on each catalogue load, so references handed out earlier see the new
     * lines.
     */
    private final RegionList.Region fastestRegion;
    private final RegionList.Region freeRegion;
    private RegionList.Region selectedRegion;//用户当前选择的区域
    /**
     * replaceSelectedIfMatch compares this with selectedRegion by reference, so after a restore or
     * a save the two share one object.
     */
    private RegionList.Region historyRegion;//用户选择过的区域，可能为空

    /**
     * Set to false once preferences hold no beta region or it fails to parse, so later
     * getBetaRegion calls return null without rereading; setBetaRegion sets it back to true.
     */
    private volatile boolean betaAvailable = true;
    private volatile RegionList.Region betaRegion;

    private List<SnsConfig.V1> snsConfigs;

    private List<SiteRegion> sortedItems; // 要展示的区域 没有按照区域分组

    /**
     * Starts at Integer.MIN_VALUE and is advanced through RequestCounter.INCREMENT after each
     * catalogue rebuild; getUpdateCount exposes it so a changed value marks a newer rebuild.
     */
    private final AtomicInteger updateCounter = new AtomicInteger(Integer.MIN_VALUE);//区域更新次数
    /**
     * Keyed by line id and kept across rebuilds until clearLineResults, so earlier test results
     * are reapplied to new LineInfo objects by applyCachedResult.
     */
    private final ConcurrentHashMap<Integer, LineResult> lineResults = new ConcurrentHashMap<>();//节点测试结果
    /**
     * Sum of line counts over every region of every country in the last load, including regions
     * addRegionLines skips and lines a non-VIP user is not offered.
     */
    public int totalLineCount;
    private static final long TEST_INTERVAL_MS = 30L * 1000L;//检测所有线路的最小间隔
    /**
     * For non-VIP users each list holds only free lines, and a region with none of them maps to an
     * empty list instead of being absent.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<LineInfo>> regionLines = new ConcurrentHashMap<>();//按照区域分组的线路，key: region id
    private long lastTestTime = 0;
    /**
     * An id is added here when its available value is 1 and to unavailableLineIds for any other
     * value; only markLineUnavailable removes an id from this set.
     */
    private final Set<Integer> availableLineIds = Collections.synchronizedSet(new HashSet<>()); // 可用节点集合
    private final Set<Integer> unavailableLineIds = Collections.synchronizedSet(new HashSet<>()); // 不可用节点集合
    /**
     * Kept only in memory; the counting methods ignore null and system regions.
     */
    private final Map<Integer, Integer> regionSelectCounts = new ConcurrentHashMap<>(); // 记录区域被选择的次数，Key: regionId, Value: 选择次数

    /**
     * Filled from every line's ipaddr on each rebuild and never cleared here, so addresses from
     * earlier loads stay known.
     */
    private final Set<String> knownIps = Collections.synchronizedSet(new HashSet<String>()); // 已记录的线路 IP
    private final String categoryKey = "KEY_SELECT_CATEGORY";
    private final String vpnModeKey = "KEY_SELECT_VPN_MODE";
    private final String ssClassKey = "KEY_SELECT_SS_CLASS";

    /**
     * One-shot region passed in through setPendingRegion and consumed by takePendingRegion.
     */
    private volatile RegionList.Region pendingRegion;

    public final String connectTimeKey = "KEY_CONNECT_TIME";
    public final String connectTimeFixKey = "KEY_CONNECT_TIME_FIX";

    public final String allowBetaKey = "KEY_USER_ALLOW_BETA_SELECTIONS";
    public final String betaSelectionsKey = "KEY_BETA_SELECTIONS";

    /**
     * Double-checked locking; because instance is volatile, a thread that sees it non-null also
     * sees a fully built manager.
     */
    public static LineManager getInstance() {
        if (instance == null) {
            synchronized (LineManager.class) {
                if (instance == null) {
                    instance = new LineManager();
                }
            }
        }
        return instance;
    }

    private LineManager() {
        regions = new CopyOnWriteArrayList<>();
        // Both virtual regions must exist before resolveHistoryRegion runs below, since it may
        // return them.
        fastestRegion = RegionList.Region.createFastestRegion();
        freeRegion = RegionList.Region.createFreeRegion();
        try {
            // Any exception in restoring is only logged, so construction still succeeds with the
            // selection left null.
            String selectString = (String) PrefsUtils.get(KEY_SELECT_REGION + UserManager.getInstance().getUserId(), "");
            RegionList.Region tempRegion = JsonUtils.fromJson(selectString, RegionList.Region.class);
            // Saved virtual regions are swapped for the live singleton objects, so later reference
            // checks and in-place line updates apply to them; an ordinary region resolves to null
            // here and the parsed object is kept instead.
            RegionList.Region region = resolveHistoryRegion(tempRegion);
            if (region == null) {
                region = tempRegion;
            }
            // History and selection start as the same object, which replaceSelectedIfMatch relies
            // on.
            historyRegion = region;
            setRegion(region);
        } catch (Exception e) {
            LogUtils.e("get selectRegion error => " + e);
        }
    }

    /**
     * 从 Region 对象重新映射到内部虚拟 Region（用于从 JSON 反序列化后还原）
     * 这个方法在这里是因为 historyRegion 只有这里调用
     */
    @Nullable
    private RegionList.Region resolveHistoryRegion(@Nullable RegionList.Region select) {
        if (select == null) return null;
        if (select.isInternalBeta()) return getBetaRegion();
        if (select.isFastestAuto()) return getFastestRegion();
        if (select.isFreeAuto()) return getFreeRegion();
        // A plain auto region maps to the free region, not to getDefaultRegion, whatever the
        // user's VIP state.
        if (select.isAuto()) return getFreeRegion();
        return null;
    }

    /**
     * Changes only the in-memory selection; setSelectedRegionAndSave also persists it as history.
     */
    public void setRegion(RegionList.Region region) {
        synchronized (this) {
            setSelectedRegion(region);
        }
    }

    /**
     * Falls back to the display name when the preferred line name is null or empty.
     */
    private String getRegionName(@NonNull RegionList.Region region) {
        String preferred = region.getPreferredLineName();
        if (!TextUtils.isEmpty(preferred)) return preferred;
        return region.getRegionDisplayName();
    }

    private void saveHistoryRegion(RegionList.Region region) {
        this.historyRegion = region;
        // A null region is written as an empty string instead of JSON.
        PrefsUtils.put(FobApp.getAppContext(), KEY_SELECT_REGION + UserManager.getInstance().getUserId(), region == null ? "" : JsonUtils.toJson(region));
    }

    private void setSelectedRegion(RegionList.Region region) {
        selectedRegion = region;
    }

    /**
     * Warms the image cache with every country and region icon, and does nothing unless both
     * countries and regions are non-empty.
     */
    private void preloadIcons() {
        if (CollectionUtils.isNotEmpty(countries) && CollectionUtils.isNotEmpty(regions)) {
            for (CountryRegionLines.Country country : countries) {
                Picasso.get().load(country.getIconURL()).fetch();
            }
            for (RegionList.Region region : regions) {
                Picasso.get().load(region.icon).fetch();
            }
        }
    }

    /**
     * Selection and saved history change together under the lock, so other synchronized methods
     * never see one updated without the other.
     */
    public void setSelectedRegionAndSave(RegionList.Region selectedRegion) {
        synchronized (this) {
            setSelectedRegion(selectedRegion);
            saveHistoryRegion(selectedRegion);
        }
    }

    /**
     * 记录单个节点的可用性
     */
    @Deprecated
    public void recordAvailability(int lineId, int available) {
        // Only the exact value 1 counts as available; every other value, including 0 and
        // negatives, records the line as unavailable.
        if (available == 1) {
            availableLineIds.add(lineId);
        } else {
            unavailableLineIds.add(lineId);
        }
    }

    public void updateAvailability(int lineId, int available) {
        // Creates the cached result on the first report for a line id, then also records the id in
        // the availability sets.
        LineResult lineResult = lineResults.computeIfAbsent(lineId, k -> new LineResult());
        lineResult.available = available;
        recordAvailability(lineId, available);
    }

    /**
     * 标记某个线路不可用（会将其从可用集合移除，并加入不可用集合）
     */
    @Deprecated
    public void markLineUnavailable(int lineId) {
        // Unlike recordAvailability, this removes the id from the available set, so afterwards it
        // sits only in the unavailable set.
        availableLineIds.remove(lineId);
        unavailableLineIds.add(lineId);
    }

    /**
     * 清空所有节点测试结果
     */
    public void clearLineResults() {
        // Only cached per-line results are dropped; the availability sets and knownIps keep their
        // contents.
        lineResults.clear();
    }

    /**
     * 判断指定 IP 是否已记录
     *
     * @param ip IP 或地址
     * @return true 表示已知 IP
     */
    public boolean isIpKnown(String ip) {
        if (TextUtils.isEmpty(ip)) return false;
        return knownIps.contains(ip);
    }

    /**
     * 添加已知 IP
     *
     * @param ip IP 或地址
     */
    public void addIp(String ip) {
        if (TextUtils.isEmpty(ip)) return;
        knownIps.add(ip);
    }

    /**
     * 应用缓存的线路测试结果到 LineInfo
     */
    public void applyCachedResult(LineInfo info) {
        if (info == null) return;
        // When nothing is cached the LineInfo is left untouched, so hasTestCache keeps whatever
        // value it already had.
        LineResult cached = lineResults.get(info.id);
        if (cached != null) {
            info.lost = cached.lost;
            info.pingSuccess = cached.pingSuccess;
            info.avgRttMs = cached.avgRttMs;
            info.available = cached.available;
            info.setUdpingResult(cached.result);
            info.hasTestCache = true;
        }
    }

    /**
     * 最快线路（系统默认区域）
     */
    @NonNull
    public RegionList.Region getFastestRegion() {
        return fastestRegion;
    }

    @NonNull
    public RegionList.Region getDefaultRegion() {
        // When peekInstance yields null or a non-VIP user the free region is the default; VIP
        // users get the fastest region.
        UserManager u = UserManager.peekInstance();
        if (u != null && u.isVip()) {
            return getFastestRegion();
        }
        return getFreeRegion();
    }

    /**
     * 免费线路区域
     */
    @NonNull
    public RegionList.Region getFreeRegion() {
        return freeRegion;
    }

    @Nullable
    public RegionList.Region getBetaRegion() {
        // Lazy load with double-checked locking; the outer checks skip the lock once the region is
        // loaded or known to be absent.
        if (null == betaRegion) {
            if (!betaAvailable) return null;
            synchronized (this) {
                if (null == betaRegion) {
                    if (!betaAvailable) return null;
                    try {
                        // This key has no user id suffix, so one beta region is shared by all
                        // users on the device.
                        String prefs = (String) PrefsUtils.get(betaSelectionsKey, "");
                        if (TextUtils.isEmpty(prefs)) {
                            betaAvailable = false;
                            return null;
                        }
                        betaRegion = JsonUtils.fromJson(prefs, RegionList.Region.class);
                    } catch (Throwable e) {
                        betaAvailable = false;
                    }
                }
            }
        }
        return betaRegion;
    }

    @Deprecated
    private void restartTestSubscription() {
        // The previous run is disposed first, so at most one run started here is active at a time.
        if (testDisposable != null) {
            testDisposable.dispose();
        }
        // While the VPN is running no new run starts, though the previous one has already been
        // disposed.
        if (VpnState.isRunning()) return;
        // A one-element array lets the doFinally lambda refer to the disposable that is only
        // assigned once the chain is built.
        final io.reactivex.disposables.Disposable[] sub = new io.reactivex.disposables.Disposable[1];
        testDisposable = sub[0] = Observable.fromCallable(LineManager::runLineTests)
                .compose(RxSchedulers.ioToIo())
                .doFinally(() -> clearTestSubscription(sub))
                .as(RxErrorUtils.noopSingleTransformer());
    }

    /**
     * Starts the secondary line test, then the main one with the application context; the Boolean
     * result only gives fromCallable a value to emit.
     */
    private static Boolean runLineTests() throws Exception {
        TikAvailable.get().raiseSecondaryLineTestBackground();
        TikAvailable.get().raiseLineTestBackground(FobApp.getAppContext());
        return true;
    }

    private void clearTestSubscription(final io.reactivex.disposables.Disposable[] sub) throws Exception {
        // Clears the field only if it still holds this run's disposable, so an older run finishing
        // late cannot null out a newer one.
        if (sub[0] == testDisposable) testDisposable = null;
    }

    public Observable<List<CountryRegionLines.Country>> fetchCountries() {
        return loadCountries(false, false);
    }

    public Observable<List<CountryRegionLines.Country>> fetchCountriesWithTest() {
        return loadCountries(true, false);
    }

    public Observable<List<CountryRegionLines.Country>> loadCountries(boolean needTest, boolean fetch) {
        // Each emitted cached response is passed to handleLines, which rebuilds the manager's
        // state from it.
        return ApiClient.getInstance().getCachedCountryRegionLines().flatMap(region -> handleLines(fetch, region));
    }

    private Observable handleLines(boolean fetch, CountryRegionLines region) throws Exception {
        // An empty response clears and persists a null selection and emits an empty list, leaving
        // the existing line state as it was.
        if (region == null || CollectionUtils.isEmpty(region.getCountries())) {
            setSelectedRegionAndSave(null);
            return Observable.just(new ArrayList<>());
        }
        // New collections are filled first and copied into the fields only afterwards, so the old
        // state stays in place while the loop runs.
        Map<Integer, CopyOnWriteArrayList<LineInfo>> allLineMap = new HashMap<>();
        List<LineInfo> fastest = new ArrayList<>();
        List<LineInfo> free = new ArrayList<>();
        List<RegionList.Region> list = new ArrayList<>();
        List<CountryRegionLines.Country> countries = region.getCountries();
        int count = 0;
        for (CountryRegionLines.Country country : countries) {
            List<RegionList.Region> regions = country.getRegions();
            if (CollectionUtils.isNotEmpty(regions)) {
                // Also stamps each kept region with its country's category id, which the selection
                // matching below compares.
                addRegionLines(allLineMap, fastest, free, regions, country.getCategoryID());
                list.addAll(regions);
                for (RegionList.Region reg : regions) {
                    // Every region in a non-empty list needs a non-null lines list here.
                    count += reg.lines.size();
                }
            }
        }
        // 替换 快速线路的服务器
        fastestRegion.lines.clear();
        // Refilling in place keeps fastestRegion the same object, which the identity checks in
        // resolveHistoryRegion and replaceSelectedIfMatch depend on.
        fastestRegion.lines.addAll(fastest);
        // 替换 免费线路的服务器
        freeRegion.lines.clear();
        freeRegion.lines.addAll(free);
        // The final map is cleared and refilled rather than reassigned, so a reader between these
        // two calls can briefly see it empty.
        regionLines.clear();
        regionLines.putAll(allLineMap);
        this.totalLineCount = count;
        this.regions.clear();
        this.regions.addAll(list);
        // May clear the saved selection and return the free region when the user may not use the
        // current one.
        RegionList.Region selected = resolveSelectedRegion();
        // 系统虚拟区域不需要和新的区域列表匹配
        if (selected != null && !selected.isSystem()) {
            // foundRegion notes any new region with the same region id, but the object is swapped
            // only when the category id also matches. Example: selected region 12 in category 1,
            // new list has 12 only in category 2; it is not marked offline, yet the old object
            // stays selected.
            boolean foundRegion = false;
            for (RegionList.Region newReg : this.regions) {
                if (newReg.regionId == selected.regionId) {
                    if (!foundRegion) foundRegion = true;
                    if (newReg.categoryId == selected.categoryId) {
                        newReg.copyPreferredFrom(selected);
                        // History and selection move to the new object only when they still point
                        // at the old one.
                        replaceSelectedIfMatch(selected, newReg);
                        break;
                    }
                }
            }
            // The flag is written on the old object even after a swap, so the new object keeps its
            // own isOffline value.
            selected.isOffline = !foundRegion;
        }
        this.countries = countries;
        updateCounter.updateAndGet(RequestCounter.INCREMENT);
        // Line tests restart after every rebuild so the new lines are measured.
        restartTestSubscription();
        // Icons are prefetched only when the caller asked to fetch, and only after countries and
        // regions are set.
        if (fetch) preloadIcons();
        return Observable.just(region.getCountries());
    }

    @NonNull
    public RegionList.Region findOrCreateRegion(@Nullable Integer categoryId, int regionId, String regionName, String icon) {
        RegionList.Region region = null;
        // Auto region ids resolve to the default region for the current user, not to a catalogue
        // region.
        if (RegionList.Region.isRegionAuto(regionId)) {
            region = getDefaultRegion();
        } else {
            List<CountryRegionLines.Country> countries = getCountries();
            if (null != countries) {
                for (CountryRegionLines.Country c : countries) {
                    // A null categoryId searches every country; otherwise only countries with that
                    // category id are searched.
                    if (categoryId != null && c.getCategoryID() != categoryId) continue;
                    List<RegionList.Region> regions = c.getRegions();
                    for (RegionList.Region r : regions) {
                        if (r.regionId == regionId) {
                            region = r;
                            break;
                        }
                    }
                    if (null != region) break;
                }
            }
        }
        if (null != region) return region;
        // The beta region is consulted only after the catalogue search fails, and only when its
        // region id matches.
        region = getBetaRegion();
        if (null != region && region.regionId == regionId) return region;
        // The fallback is a detached region built from the arguments; it is not added to regions.
        region = new RegionList.Region();
        if (null != categoryId) region.categoryId = categoryId;
        region.regionId = regionId;
        region.name = regionName;
        region.icon = icon;
        // An empty icon borrows the free region's icon.
        if (TextUtils.isEmpty(icon)) region.icon = getFreeRegion().icon;
        return region;
    }

    public void updatePing(int lineId, PingBean result) {
        LineResult lineResult = lineResults.computeIfAbsent(lineId, k -> new LineResult());
        // The average round-trip time is narrowed to int, and the ping's address and ip are stored
        // alongside it.
        lineResult.avgRttMs = (int) result.getRttAvg();
        lineResult.lost = result.getLossRate();
        lineResult.pingSuccess = result.isSuccess();
        lineResult.address = result.getAddress();
        lineResult.ip = result.getIp();
    }

    public void updateUdping(int lineId, UdpingResult result) {
        LineResult lineResult = lineResults.computeIfAbsent(lineId, k -> new LineResult());
        lineResult.result = result;
    }

    public List<RegionList.Region> getBestRegions() {
        if (null == countries) return Collections.emptyList();
        // Latency per line id comes from the shared tester; no data at all means no
        // recommendations.
        final Map<Integer, Long> avgRtt = TikAvailable.get().copyLatency();// 线路延迟，key: line id
        if (avgRtt == null || avgRtt.isEmpty()) return Collections.emptyList();
        Map<RegionList.Region, Integer> availableCountMap = new HashMap<>();
        Map<RegionList.Region, Long> pingMap = new HashMap<>(); // 平均延迟(ping)映射
        for (CountryRegionLines.Country country : countries) {
            List<RegionList.Region> regions = country.getRegions();
            // 跳过没有服务器或只有虚拟系统服务器的国家
            if (regions == null || (regions.size() == 1 && regions.get(0).isSystem())) continue;
            for (RegionList.Region region : regions) {
                List<LineInfo> lines = region.lines;
                if (lines == null) continue;
                int availableCount = 0;
                long totalRttMs = 0L;
                for (LineInfo line : lines) {
                    // Only lines with a positive latency count. Example: latencies 120 and 80 plus
                    // one line with no entry give an average of 100 over 2 available lines;
                    // integer division drops any remainder.
                    Long rttMs = avgRtt.get(line.id);
                    if (rttMs != null && rttMs > 0L) {
                        totalRttMs += rttMs;
                        availableCount++;
                    }
                }
                if (availableCount > 0) {
                    pingMap.put(region, totalRttMs / availableCount);// 计算平均延迟
                    availableCountMap.put(region, availableCount);
                }
            }
        }
        // Each of the two passes picks up to 3 free and 3 paid regions, so at most 12 regions are
        // returned, with regionId as the dedup key across both passes.
        final int targetFastest = 3; // 最快的 3 条免费
        final int targetFree = 3;    // 最多的 3 条免费
        final int targetPaid = 3;    // 最多 3 条付费
        List<RegionList.Region> result = new ArrayList<>();
        Set<Integer> addedIds = new HashSet<>(); // 使用 regionId 去重
        // 1. 添加最快的线路（取前 3 条免费 和 前 3 条付费）
        if (!pingMap.isEmpty()) {
            List<Map.Entry<RegionList.Region, Long>> pingList = new ArrayList<>(pingMap.entrySet());
            // Ascending average latency, fastest first.
            Collections.sort(pingList, (a, b) -> compareLatency(a, b));
            int fastFreeCount = 0;
            int fastPaidCount = 0;
            for (Map.Entry<RegionList.Region, Long> entry : pingList) {
                if (fastFreeCount >= targetFastest && fastPaidCount >= targetPaid) break;
                RegionList.Region region = entry.getKey();
                if (region.isFree) {
                    // addedIds.add returns false for an id already taken, so a region id appears
                    // once even if two region objects share it.
                    if (fastFreeCount < targetFastest && addedIds.add(region.regionId)) {
                        result.add(region);
                        fastFreeCount++;
                    }
                } else {
                    if (fastPaidCount < targetPaid && addedIds.add(region.regionId)) {
                        result.add(region);
                        fastPaidCount++;
                    }
                }
            }
        }
        // 2. 添加可用线路最多的区域（取前 3 条付费 和 前 3 条免费）
        if (!availableCountMap.isEmpty()) {
            List<Map.Entry<RegionList.Region, Integer>> sortedList = new ArrayList<>(availableCountMap.entrySet());
            // Descending count of lines with latency; regions already chosen in the latency pass
            // are skipped through addedIds.
            Collections.sort(sortedList, (a, b) -> compareCountDesc(a, b));
            int choiceFreeCount = 0;
            int choicePaidCount = 0;
            for (Map.Entry<RegionList.Region, Integer> entry : sortedList) {
                if (choicePaidCount >= targetPaid && choiceFreeCount >= targetFree) break;
                RegionList.Region region = entry.getKey();
                if (region.isFree) {
                    if (choiceFreeCount < targetFree && addedIds.add(region.regionId)) {
                        result.add(region);
                        choiceFreeCount++;
                    }
                } else {
                    if (choicePaidCount < targetPaid && addedIds.add(region.regionId)) {
                        result.add(region);
                        choicePaidCount++;
                    }
                }
            }
        }
        if (!result.isEmpty()) {
            // Boolean.compare orders false before true, so paid regions come first; the sort is
            // stable, so each group keeps its insertion order.
            Collections.sort(result, (a, b) -> compareFreeFirst(a, b));// 付费在前，免费在后
        }
        return result;
    }

    private static int compareLatency(Map.Entry first, Map.Entry second) {
        return Long.compare((Long) first.getValue(), (Long) second.getValue());
    }

    /**
     * Comparing second to first gives descending order.
     */
    private static int compareCountDesc(Map.Entry first, Map.Entry second) {
        return Integer.compare((Integer) second.getValue(), (Integer) first.getValue());
    }

    private static int compareFreeFirst(RegionList.Region first, RegionList.Region second) {
        return Boolean.compare(first.isFree, second.isFree);
    }

    /**
     * 在单个国家下查找第一个未选中的免费区域（isFree 为 true）
     */
    private static RegionList.Region findFreeRegion(List<RegionList.Region> regions, List<RegionList.Region> excluded) {
        if (regions == null) return null;
        for (RegionList.Region region : regions) {
            if (!region.isFree) continue;
            // contains uses whatever equality Region defines, not object identity.
            if (excluded.contains(region)) continue;
            return region;
        }
        return null;
    }

    /**
     * 在多个国家中查找第一个可用的免费区域
     */
    private static RegionList.Region findFreeRegionInCountries(List<CountryRegionLines.Country> countries, List<RegionList.Region> excluded) {
        if (countries == null) return null;
        RegionList.Region result = null;
        for (CountryRegionLines.Country country : countries) {
            result = findFreeRegion(country.getRegions(), excluded);
            if (result != null && !excluded.contains(result)) return result;
        }
        return result;
    }

    public boolean hasRegions() {
        return !CollectionUtils.isEmpty(regions);
    }

    public List<RegionList.Region> getRegions2() {
        // Returns the live internal list when non-empty, so changes made through it alter this
        // manager's regions.
        return CollectionUtils.isEmpty(regions) ? new ArrayList<>() : regions;
    }

    /**
     * Flattens every catalogue region's full line list, including lines that regionLines leaves
     * out for non-VIP users.
     */
    public List<LineInfo> getAllLines() {
        ArrayList<LineInfo> result = new ArrayList<>();
        for (RegionList.Region region : regions) {
            result.addAll(region.lines);
        }
        return result;
    }

    @Nullable
    public List<LineInfo> getRegionLines(int regionId) {
        // Returns the internal list itself, or null for an unknown region id.
        return regionLines.get(regionId);
    }

    public List<LineInfo> getFastestLines() {
        return fastestRegion.lines;
    }

    public List<CountryRegionLines.Country> getCountries() {
        return CollectionUtils.isEmpty(countries) ? new ArrayList<>() : countries;
    }

    public List<SnsConfig.V1> updateSnsConfigs(List<SnsConfig.V1> snsConfig) {
        // A null or empty update keeps the previous configs, so the result may be an older list or
        // null.
        if (snsConfig != null && !snsConfig.isEmpty()) snsConfigs = snsConfig;
        return snsConfigs;
    }

    @Nullable
    public RegionList.Region getSelectedRegion() {
        return selectedRegion;
    }

    /**
     * 选中的区域/线路名称 优先使用首选线路名称
     */
    public String getSelectedRegionName() {
        return getRegionName(getSelectedOrDefault());
    }

    public String getSelectedLabel() {
        return getRegionName(getSelectedOrDefault());
    }

    public String getSelectedIcon() {
        RegionList.Region selected = selectedRegion;
        if (selected != null) return selected.icon;
        return "";
    }

    public String getSelectedDisplayName() {
        RegionList.Region selected = selectedRegion;
        if (selected != null) return selected.name;
        return "Free Location";
    }

    public String getSelectedCode() {
        RegionList.Region selected = selectedRegion;
        if (null != selected) return selected.getCodeName();
        return "Free Location";
    }

    public boolean isInternalBetaSelected() {
        RegionList.Region selected = selectedRegion;
        return selected != null && selected.isInternalBeta();
    }

    @Nullable
    public List<LineInfo> getSelectedLines() {
        RegionList.Region selected = selectedRegion;
        // System regions return null; for other regions the list comes from regionLines, which for
        // non-VIP users holds only free lines.
        if (selected != null && !selected.isSystem()) {
            LogUtils.i("test select region => name " + selectedRegion.name);
            return regionLines.get(selectedRegion.regionId);
        }
        return null;
    }

    @Deprecated
    public void testAllRegions() {
        // Runs at most once per 30 seconds; lastTestTime updates only when a run actually starts.
        long gapTime = System.currentTimeMillis() - lastTestTime;
        LogUtils.i("testAvailable gapTime = " + gapTime);
        if (gapTime > TEST_INTERVAL_MS) {
            lastTestTime = System.currentTimeMillis();
            for (RegionList.Region region : regions) {
                if (!region.isSystem()) {
                    RegionList.Region selected = selectedRegion;
                    // The selected region is skipped, and nothing is tested at all while no region
                    // is selected.
                    if (selected != null && region.regionId != selected.regionId) {
                        TikAvailable.get().startTestGroup(region.name, region.lines, null);
                    }
                }
            }
        }
    }

    // 测速数据更新 次数
    public int getUpdateCount() {
        return updateCounter.get();
    }

    public void stopTests() {
        // Cancels both testers before disposing the Rx run that started them.
        PingManager.getInstance().cancelAll();
        TikAvailable.get().cancelAll();
        if (this.testDisposable != null) {
            testDisposable.dispose();
        }
    }

    /**
     * Flattens all lines of the offline response with no VIP filtering and no cached results,
     * unlike addRegionLines.
     */
    private static List<LineInfo> collectCountryLines(CountryRegionLines obj) throws Exception {
        List<LineInfo> result = new ArrayList<>();
        if (obj == null) return result;
        // 添加线路
        for (CountryRegionLines.Country country : obj.getCountries()) {
            List<RegionList.Region> regions = country.getRegions();
            if (regions == null) continue;
            for (RegionList.Region region : regions) {
                result.addAll(region.lines);
            }
        }
        return result;
    }

    public Observable<List<LineInfo>> getLinesOrFetch() {
        List<LineInfo> lines = getAllLines();
        // Lines already in memory win; the offline response is used only when no loaded region has
        // lines.
        if (lines != null && !lines.isEmpty()) return Observable.just(lines);
        // 使用离线数据
        return ApiClient.getInstance().getOfflineCountryRegionLines().map(result -> {
            return collectCountryLines(result);
        });
    }

    public RegionList.Region resolveSelectedRegion() {
        RegionList.Region region = selectedRegion;
        // 当前选择可用时直接返回，否则重置为免费区域
        if (region != null && (region.isFreeAuto() || region.isFree || UserManager.getInstance().isVip() || UserManager.getInstance().isAdsExpiryAligned())) {
            return region;
        }
        // Otherwise the saved selection is cleared and the free region is returned, while
        // selectedRegion itself stays null.
        setSelectedRegionAndSave(null);
        return getFreeRegion();
    }

    private void addRegionLines(Map<Integer, CopyOnWriteArrayList<LineInfo>> allLineMap, List<LineInfo> fastest, List<LineInfo> free, List<RegionList.Region> regions, int categoryId) {
        for (RegionList.Region region : regions) {
            // Regions with an empty name or no lines get no regionLines entry and no categoryId
            // stamp.
            if (TextUtils.isEmpty(region.name)) continue;
            if (CollectionUtils.isEmpty(region.lines)) continue;
            region.categoryId = categoryId;
            // Regions that share a region id across countries merge into one list in allLineMap.
            CopyOnWriteArrayList<LineInfo> lines = allLineMap.get(region.regionId);
            if (lines == null) lines = new CopyOnWriteArrayList<>();
            for (LineInfo line : region.lines) {
                addIp(line.ipaddr);
                // VIP users get every line in the fastest pool and the region list but none in the
                // free pool; non-VIP users get only free lines, added to all three.
                if (UserManager.getInstance().isVip()) {
                    fastest.add(line);
                    lines.add(line);
                } else if (line.isFree) {
                    fastest.add(line);
                    free.add(line);
                    lines.add(line);
                }
                // Cached test results are applied to every line, including those not added to any
                // list.
                applyCachedResult(line);
            }
            allLineMap.put(region.regionId, lines);
        }
    }

    public boolean isRegionAvailable(RegionList.Region region) {
        // Same rule as resolveSelectedRegion, without changing any state.
        return region.isFreeAuto() || UserManager.getInstance().isVip() || region.isFree || UserManager.getInstance().isAdsExpiryAligned();
    }

    public RegionList.Region takePendingRegion() {
        synchronized (this) {
            // Reading and clearing happen under one lock, so each pending region is handed out
            // once.
            RegionList.Region pending = pendingRegion;
            pendingRegion = null;
            return pending;
        }
    }

    public void setPendingRegion(RegionList.Region region) {
        synchronized (this) {
            pendingRegion = region;
        }
    }

    @NonNull
    public RegionList.Region getSelectedOrDefault() {
        // A null selection falls back to the free region without storing it.
        RegionList.Region selectedRegion = this.selectedRegion;
        if (selectedRegion == null) {
            selectedRegion = getFreeRegion();
        }
        return selectedRegion;
    }

    private List<SiteRegion> getSortedItemsForInfo(AppInfo info) throws Exception {
        return getItems();
    }

    public List<SiteRegion> getItems() {
        return CollectionUtils.isEmpty(sortedItems) ? new ArrayList<>() : sortedItems;
    }

    @Deprecated
    public void setLegacyItems(List<SnsConfig.V2> snsConfigs) {
        // Null or empty input keeps the existing items.
        if (snsConfigs == null || snsConfigs.isEmpty()) return;
        List<SiteRegion> sortedItems = new ArrayList<>();
        for (SnsConfig.V2 sns : snsConfigs) {
            SiteRegion item = OpenUrlRegion.fromSnsConfigV2(sns);
            sortedItems.add(item);
        }
        this.sortedItems = sortedItems;
    }

    /**
     * 获取用户选择的线路协议类型，默认是 auto
     *
     * @return 协议类型，默认为 auto
     */
    public ConnectInfo.Proto getProto() {
        // Saved per user id, with the auto proto's name as the default.
        String proto = (String) PrefsUtils.get(KEY_PROTO + UserManager.getInstance().getUserId(), ConnectInfo.Proto.auto.getName());
        return ConnectInfo.Proto.fromValue(proto);
    }

    public String getProtoName(@Nullable ConnectData data) {
        // Connection data, when given, takes priority over the saved choice.
        return data != null ? data.getProtoName() : getProto().getName();
    }

    public void saveProto(ConnectInfo.Proto proto) {
        PrefsUtils.put(KEY_PROTO + UserManager.getInstance().getUserId(), proto.getName());
    }

    @Deprecated()
    public Observable<List<SiteRegion>> loadLegacyItems() {
        return appInfoObservable().map(this::getSortedItemsForInfo);
    }

    public Observable<List<SiteRegion>> loadItems() {
        return appInfoObservable().flatMap(this::loadSnsItems);
    }

    private Observable<AppInfo> appInfoObservable() {
        // Starting from just(0) defers the loadAppInfo call until subscription and repeats it on
        // each subscription.
        return Observable.just(0).flatMap(LineManager::fetchAppInfo);
    }

    private static ObservableSource fetchAppInfo(Integer flag) throws Exception {
        return AppConfigManager.getInstance().loadAppInfo();
    }

    private ObservableSource loadSnsItems(AppInfo appInfo) throws Exception {
        // Missing app info falls back to whatever configs were cached before.
        List<SnsConfig.V1> raw = appInfo == null ? null : appInfo.sns_config;
        final List<SnsConfig.V1> snsConfig = updateSnsConfigs(raw);
        if (snsConfig != null && !snsConfig.isEmpty()) {
            // When configs exist, items are built from them; otherwise the built-in site table
            // below is used.
            return Observable.just(snsConfig).map(LineManager::buildSnsRegions);
        }
        // 组装
        return loadTikTokItems();
    }

    /**
     * 根据 SnsConfig 构建站点区域列表
     */
    private static List buildSnsRegions(List snsConfig) throws Exception {
        // Countries come from the singleton, so this static method reads the current catalogue.
        List<CountryRegionLines.Country> countries = getInstance().getCountries();
        Map<Integer, List<CountryRegionLines.Country>> countryMap = new HashMap<>();
        for (SnsConfig.V1 config : (List<SnsConfig.V1>) snsConfig) {
            // Countries are grouped under each configured country id; configs that repeat an id
            // share one group.
            countryMap.put(config.countryId, new ArrayList<>());
        }
        for (CountryRegionLines.Country country : countries) {
            List<CountryRegionLines.Country> groupedCountries = countryMap.get(country.getCountryID());
            if (groupedCountries == null) continue;
            groupedCountries.add(country);
        }
        List<SiteRegion> sns = new ArrayList<>();
        List<RegionList.Region> usedRegions = new ArrayList<>();
        for (SnsConfig.V1 config : (List<SnsConfig.V1>) snsConfig) {
            List<CountryRegionLines.Country> matchedCountries = countryMap.get(config.countryId);
            if (matchedCountries == null || matchedCountries.isEmpty()) continue;
            // usedRegions is shared across configs, so each free region backs one item; a second
            // config with the same country id takes the next unused free region or is skipped.
            RegionList.Region region = findFreeRegionInCountries(matchedCountries, usedRegions);
            if (region == null) continue;
            usedRegions.add(region);
            SiteRegion item = OpenUrlRegion.fromRegionAndSnsConfig(region, config);
            sns.add(item);
        }
        return sns;
    }

    public Observable<List<SiteRegion>> loadTikTokItems() {
        return Observable.just(getInstance().getCountries()).map(this::buildTikTokItems);
    }

    /**
     * 生成 TikTok分享url
     */
    private List buildTikTokItems(List countries) throws Exception {
        List<SiteRegion> items = new ArrayList<>();
        // 创建 国籍MAP
        Integer[] counties = new Integer[]{6, 20, 8, 2, 29};
        String[] cityNames = new String[]{"us", "ukraine", "germany", "jp", "russian"};
        Map<Integer, String> countryCodeMap = zipToMap(counties, cityNames);
        Map<String, Integer> reversed = invertMap(countryCodeMap);
        // 创建 协议头MAP
        String[] sss = new String[]{"Tiktok", "Instagram", "Twitter"};
        String[] www = new String[]{"https://www.tiktok.com", "https://www.instagram.com", "https://twitter.com"};
        Map<String, String> shareDomainMap = zipToMap(sss, www);// 链接
        // 站点国籍MAP
        Map<String, List<Integer>> siteCountryCodeMap = new LinkedHashMap<>();
        // Each site lists its wanted country ids in priority order; for the first site that is ids
        // 6, 20, 29, 8, 2.
        siteCountryCodeMap.put("Tiktok", mapKeysToValues(reversed, Arrays.asList("us", "ukraine", "russian", "germany", "jp")));
        siteCountryCodeMap.put("Instagram", mapKeysToValues(reversed, Collections.singletonList("us")));
        siteCountryCodeMap.put("Twitter", mapKeysToValues(reversed, Collections.singletonList("us")));
        // 复制一份新的配置，避免修改源
        Map<String, List<Integer>> countryCodeRef = new LinkedHashMap<>();
        // These copies are consumed below as countries match, while siteCountryCodeMap keeps the
        // full order used for sorting.
        for (Map.Entry<String, List<Integer>> stringListEntry : siteCountryCodeMap.entrySet())
            countryCodeRef.put(stringListEntry.getKey(), new ArrayList<>(stringListEntry.getValue()));
        //创建 站点名字:list<SiteRegion>
        Map<String, List<SiteRegion>> siteRegionMap = new HashMap<>(); // 临时用
        Map<SiteRegion, Integer> regionCountry = new HashMap<>();
        // 记录已使用的免费区域，避免同站点不同国家拿到相同区域
        List<RegionList.Region> usedRegions = new ArrayList<>();
        for (Object element : countries) {
            CountryRegionLines.Country country = (CountryRegionLines.Country) element;
            // Stops scanning once every site's wanted list has been emptied and removed.
            if (countryCodeRef.isEmpty()) break; // 没有国籍优先级的直接不需要处理
            // Countries with category id 3 or 4 are skipped.
            if (country.getCategoryID() == 3 || country.getCategoryID() == 4) continue; // 只处理正常的服务器
            int countryId = country.getCountryID();
            String countryCod = countryCodeMap.get(countryId);
            // Countries whose id is not in the code table are skipped.
            if (countryCod == null || TextUtils.isEmpty(countryCod)) continue;// 寻找有存在的
            Iterator<Map.Entry<String, List<Integer>>> entryIterator = countryCodeRef.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, List<Integer>> entry = entryIterator.next();
                String name = entry.getKey();
                List<Integer> cityList = entry.getValue();
                // Sites with nothing left to match are dropped from the working map.
                if (cityList == null || cityList.isEmpty()) {
                    entryIterator.remove();
                    continue;
                }
                Iterator<Integer> cityIterator = cityList.iterator();
                while (cityIterator.hasNext()) {
                    if (countryId != cityIterator.next()) continue;// 寻找有存在的
                    List<SiteRegion> regions = siteRegionMap.get(name);
                    if (regions == null) {
                        regions = new ArrayList<>();
                        siteRegionMap.put(name, regions);
                    }
                    // 从所有免费区域中找一个未被使用的，而不是取第一个
                    RegionList.Region region = findFreeRegion(country.getRegions(), usedRegions);
                    // Without an unused free region the id stays in the site's list, so a later
                    // country with the same id can still fill it. Example: if country 6 has one
                    // free region, the first site takes it and the other two sites keep 6 pending.
                    if (region == null) continue;
                    // usedRegions is shared by all sites, so one free region backs at most one
                    // item.
                    usedRegions.add(region);
                    String url = shareDomainMap.get(name);
                    OpenUrlRegion site = OpenUrlRegion.fromRegionAndSite(region, name, url, region.icon);
                    site.setDisplayName(name + "-" + country.getName());
                    regions.add(site);
                    regionCountry.put(site, countryId);
                    // 一次性移除！确保只添加一次！
                    cityIterator.remove();
                    // 不break，让它继续检查国家后面的是否还有同国籍的
                }
            }
        }
        // 排列顺序
        for (Map.Entry<String, List<SiteRegion>> entry : siteRegionMap.entrySet()) {
            // Items are ordered by their country's position in the site's wanted list; for the
            // first site an item for id 2 found before one for id 6 ends up after it, index 4
            // versus 0.
            final List<Integer> cities = siteCountryCodeMap.get(entry.getKey());
            Collections.sort(entry.getValue(), Comparator.comparingInt(site -> indexOfItem(cities, regionCountry, site)));
        }
        // 重新组装
        for (Map.Entry<String, List<Integer>> stringListEntry : siteCountryCodeMap.entrySet()) {
            String name = stringListEntry.getKey();
            List<SiteRegion> list = siteRegionMap.get(name);
            if (list != null) items.addAll(list);
        }
        // 组装
        this.sortedItems = items;
        return items;
    }

    private static int indexOfItem(List<Integer> cities, Map<SiteRegion, Integer> regionCountry, SiteRegion site) {
        // A site with no recorded country gets -1 and sorts first.
        return cities.indexOf(regionCountry.get(site));
    }

    public boolean applyProto(String proto, String core) {
        ConnectInfo.Proto mode = ConnectInfo.Proto.fromValue(proto);
        // Only proto ss with core c sets the classic flag; nothing in this method clears it.
        boolean isClassicSs = mode == ConnectInfo.Proto.ss && "c".equals(core);
        boolean changed;
        if (isClassicSs) {
            changed = !isSsClassical();
            setSsClassical(true);
        } else {
            changed = false;
        }
        // Example: saved proto auto, new proto ss with core c and the flag already set gives
        // changed true because the proto differs.
        if (getProto() != mode) changed = true;
        // The proto is saved even when nothing changed.
        saveProto(mode);
        return changed;
    }

    public boolean isSsClassical() {
        // Stored per user id, false by default.
        return (boolean) PrefsUtils.get(ssClassKey + UserManager.getInstance().getUserId(), false);
    }

    public void setSsClassical(boolean classical) {
        PrefsUtils.put(ssClassKey + UserManager.getInstance().getUserId(), classical);
    }

    private void replaceSelectedIfMatch(RegionList.Region old, RegionList.Region newReg) {
        synchronized (this) {
            // Acts only when the saved history is this exact old object; the selection moves only
            // if it is that same object too.
            if (historyRegion == null || historyRegion != old) return;
            if (historyRegion == selectedRegion) setSelectedRegion(newReg);
            saveHistoryRegion(newReg);
        }
    }

    /**
     * Keys and values are paired by index, unequal lengths throw, and insertion order is kept.
     */
    private static <K, V> Map<K, V> zipToMap(K[] keys, V[] values) {
        if (keys.length != values.length)
            throw new IllegalArgumentException();
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    private static <K, V> Map<V, K> invertMap(Map<K, V> map) {
        // A value that repeats in the input keeps the key from its last entry.
        Map<V, K> reversed = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {  // 遍历原始Map
            reversed.put(entry.getValue(), entry.getKey());  // 反向添加（value->key）
        }
        return reversed;
    }

    private static <K, V> List<V> mapKeysToValues(Map<K, V> map, List<K> keys) {
        List<V> result = new ArrayList<>();
        // A key missing from the map adds null, so the result has one entry per key.
        for (K key : keys) {
            V value = map.get(key);
            result.add(value);  // 存在 null
        }
        return result;
    }

    public RegionList.Region createRegion(int categoryId, int regionId, String name, String icon, boolean free) {
        RegionList.Region region = new RegionList.Region();
        region.categoryId = categoryId;
        region.regionId = regionId;
        region.name = name;
        region.icon = icon;
        region.isFree = free;
        return region;
    }

    // beta版本接口

    public void setBetaRegion(RegionList.Region region) {
        try {
            // Preferences are written first; if that throws, the in-memory beta state stays
            // unchanged because the exception is swallowed.
            PrefsUtils.put(betaSelectionsKey, JsonUtils.toJson(region));
            betaRegion = region;
            betaAvailable = true;
            if (region != null) {
                // References to an internal beta region in history and selection are replaced in
                // memory only; the saved history is not rewritten.
                if (null != historyRegion && historyRegion.isInternalBeta()) historyRegion = region;
                if (null != selectedRegion && selectedRegion.isInternalBeta()) selectedRegion = region;
            }
        } catch (Throwable ignored) {
        }
    }

    public boolean isBetaAllowed() {
        try {
            // This key has no user id suffix, and any read or cast failure counts as not allowed.
            return (boolean) PrefsUtils.get(allowBetaKey, false);
        } catch (Throwable e) {
            return false;
        }
    }

    public void setBetaVisible(boolean show) {
        try {
            PrefsUtils.put(allowBetaKey, show);
        } catch (Throwable ignored) {
        }
    }

    // 获取选择的线路测试结果
    public LineResult getLineResult(int lineId) {
        return lineResults.get(lineId);
    }

    // 选择区域计数管理
    public int getSelectionCount(@Nullable RegionList.Region region) {
        if (region == null || region.isSystem()) return 0;
        // Counts are keyed by region id, so two region objects with the same id share one count.
        Integer count = regionSelectCounts.get(region.regionId);
        return count != null ? count : 0;
    }

    public void incrementSelectionCount(@Nullable RegionList.Region region) {
        if (region == null || region.isSystem()) return;
        Integer current = regionSelectCounts.get(region.regionId);
        // The first selection stores 1; each later one adds one to the stored count.
        regionSelectCounts.put(region.regionId, current != null ? current + 1 : 1);
    }

    public void clearSelectionCount(@Nullable RegionList.Region region) {
        if (region == null || region.isSystem()) return;
        regionSelectCounts.remove(region.regionId);
    }

    public RegionList.Region findRegionForOwner(SiteRegion owner) {
        // 优先按对象引用（==）匹配缓存中的区域
        RegionList.Region selectedReg = owner.getRegionData();
        if (selectedReg == null) return null;
        List<RegionList.Region> tempCachedRegions = LineManager.getInstance().getRegions2();
        if (tempCachedRegions == null || tempCachedRegions.isEmpty()) return null;
        for (RegionList.Region region : tempCachedRegions) {
            if (region == null) continue;
            // Both tests run for each region in list order, so an earlier region matching by
            // fields wins over a later region that is the very same object.
            if (region == selectedReg) return region;
            // 容错：按 regionId + categoryId + isFree + 名字 兜底
            if (selectedReg.regionId == region.regionId
                    && selectedReg.categoryId == region.categoryId
                    && selectedReg.isFree == region.isFree
                    && TextUtils.equals(selectedReg.name, region.name)) {
                return region;
            }
        }
        return null;
    }
}
