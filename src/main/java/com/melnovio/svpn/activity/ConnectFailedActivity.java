/*
 * Shows the screen that appears after a VPN connection attempt fails, and offers one recovery path
 * chosen from the failure data passed in its launch intent. The path is one of: suggested regions
 * plus a reconnect button, a network reset dialog with a progress bar, contact support, or a plain
 * tip. The two static counters `reconnectCount` and `resetCount` are shared by every instance.
 * Once either reaches 2, both reconnect and reset failures switch to contact support. While the
 * page is open, EventBus messages can rebuild it from a new failure, and they can close the reset
 * dialog or the page. The activity returns to its caller through `setResult`, which tells the
 * caller whether to retry or just reselect a line.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.FobApp;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.activity.BaseConnectResultActivity;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.connect.LineHealthTracker;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.report.NetworkUtils;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.ImageLoader;
import com.melnovio.common.utils.ServerDateUtils;
import com.melnovio.common.utils.ShareIntents;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

import app.ui.progress.StripedProgressDrawable;

import d6.ConnectData;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class ConnectFailedActivity extends BaseConnectResultActivity {

    public static final int FAIL_TYPE_NONE = 0;
    public static final int FAIL_TYPE_RECONNECT = 1;
    public static final int FAIL_TYPE_RESET = 2;
    /**
     * Intent extra keys are the strings "1" to "5". `startForResult` and `onError` must write the
     * same keys that `applyLaunchIntent` reads.
     */
    private static final String EXTRA_CONNECT_TYPE = String.valueOf(1);
    private static final String EXTRA_REPEAT_FAIL_COUNT = String.valueOf(2);
    private static final String EXTRA_FROM_RETRY_COUNT = String.valueOf(3);
    private static final String EXTRA_NOW_FAIL_TYPE = String.valueOf(4);
    private static final String EXTRA_SOLUTION_TYPE = String.valueOf(5);
    private static final int RETRY_REQUEST_CODE = 0x123;
    /**
     * These static counters live for the whole process and are shared across instances. They are
     * only cleared through `resetCounters`, `clearCounters` or a region pick, so repeated failures
     * across separate launches build up toward the contact-support limit of 2.
     */
    private static int resetCount = 0;
    private static int reconnectCount = 0;
    /**
     * Page state code sent with every report event: 1 means region suggestions, 2 means reconnect
     * only for an auto region, 4 means contact support, and 5 means reset network or a plain tip.
     * Each `show*` method overwrites it, so reports always carry the state of the last layout
     * applied.
     */
    private int statusType = 5;
    @BindView(R.id.fl_result)
    FrameLayout flResult;
    @BindView(R.id.iv_region)
    ImageView ivRegion;
    @BindView(R.id.tv_line_name)
    TextView tvLineName;
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.tv_options_header)
    TextView tvOptionsHeader;
    @BindView(R.id.btn_main_action)
    TextView btnMainAction;
    @BindView(R.id.tv_main_action_tips)
    TextView tvMainActionTips;
    @BindView(R.id.rcv_options)
    RecyclerView rcvOptions;
    @BindView(R.id.btn_reconnect)
    TextView btnReconnect;
    @BindView(R.id.tv_switch_net_tips)
    TextView tvSwitchNetTips;
    @BindView(R.id.tv_other_err_tips)
    TextView tvOtherTips;
    /**
     * True when the current failure type is reconnect or reset. `finishWithResult` reads it to
     * decide whether the result intent asks the caller to retry.
     */
    private boolean retryRequested = false;
    /**
     * The dialog and its subscription are owned as a pair. `onResetNetworkClicked` creates them
     * together and `dismissResetDialog` clears them together.
     */
    private Dialog resetDialog;

    private CompositeDisposable resetSubscription;

    @Override
    protected FrameLayout getAdContainer() {
        return flResult;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tik_connect_failed;
    }

    @Override
    protected void loadAd() {
        super.loadAd();
        tikActionBar.setOnLeftClickListener(this::onBackClicked);
        // The first layout pass reports the fail count. Later rebuilds from `onError` pass false
        // so the same page view is not counted twice.
        applyLaunchIntent(getIntent(), true);
        tvLineName.setText(LineManager.getInstance().getSelectedLabel());
        RegionList.Region region = LineManager.getInstance().getSelectedRegion();
        // When no region is selected, a placeholder icon is shown instead of a region icon.
        if (region == null) {
            com.melnovio.svpn.ImageLoader.loadPlaceholder(ivRegion);
        } else {
            com.melnovio.svpn.ImageLoader.loadUrlWithFallback(ivRegion, region.icon, region.iconRes, region.isInternalBeta());
        }
    }

    @Override
    protected void onBeforeExit() {
        super.onBeforeExit();
        // Reports the page exit along with whichever state code the last layout left in
        // `statusType`.
        ReportManager.getInstance().getReconnectListener().onReconnectPageEvent40(statusType);
    }

    /*** back click */
    private void onBackClicked(View view) {
        onBeforeExit();
        finish();
    }

    private void onContactSupportClicked(View view) {
        // Action code 6 marks the contact-support button in the reconnect report.
        ReportManager.getInstance().getReconnectListener().onReconnectButtonClick(statusType, 6);
        String issueTitle = issueReportTitle();
        String issueReport = buildIssueReportBody();
        // If no email app can be started, the in-app `SupportEmailActivity` is opened with the
        // same title and body instead.
        if (!sendSupportEmail(getString(R.string.content_support_email), issueTitle, issueReport)) {
            SupportEmailActivity.launch(this, issueTitle, issueReport, statusType);
        }
    }

    /**
     * The `list` passed in is the adapter's backing list from `showReconnectOptions`, so
     * `position` indexes the same region that was drawn.
     */
    private void onSuggestedRegionClicked(List list, @NonNull BaseQuickAdapter adapter, View view, int position) {
        RegionList.Region region = (RegionList.Region) list.get(position);
        LineManager.getInstance().setPendingRegion(region);
        // Passing true resets `reconnectCount` and finishes the page. Because `finish` does not
        // stop this method, the report below still runs afterwards.
        finishWithResult(true);
        // Action code 3 is sent for an auto region and 4 for a specific one, together with the
        // region's code name.
        ReportManager.getInstance().getReconnectListener().onReconnectButtonEvent(statusType, region.isAuto() ? 3 : 4, region.getCodeName());
    }

    /**
     * Returns the list itself when it is null, empty or already short enough. Otherwise it returns
     * a `subList` view of the first `size` items, for example 5 items with size 3 gives items 0 to
     * 2.
     */
    private static <T> List<T> limitList(List<T> list, int size) {
        if (list == null || list.isEmpty()) {
            return list;
        }
        if (list.size() <= size) {
            return list;
        }
        return list.subList(0, size);
    }

    @NonNull
    private static List<RegionList.Region> collectSuggestedRegions(@NonNull RegionList.Region lastRegion, int returnSize) {
        final List regionList = new ArrayList<>(LineManager.getInstance().getCountries());
        List<RegionList.Region> sameCategoryRegions = new ArrayList<>();
        List<RegionList.Region> autoSortCategoryRegions = new ArrayList<>();
        List<RegionList.Region> otherCategoryRegions = new ArrayList<>();
        for (CountryRegionLines.Country country : (List<CountryRegionLines.Country>) regionList) {
            List<RegionList.Region> regions = country.getRegions();
            // Skips countries with no regions, and countries whose only region is a system region.
            if (regions == null || regions.isEmpty() || (regions.size() == 1 && regions.get(0).isSystem())) {
                continue;
            }
            boolean same = false;
            for (RegionList.Region region : regions) {
                // Regions are matched by `regionId`, not by object identity, so the failed region
                // is also excluded when it appears as a different instance.
                if (region.regionId == lastRegion.regionId) {
                    same = true;
                    break;
                }
            }
            if (same) {
                if (country.getCategoryID() != 3 && country.getCategoryID() != 4) {
                    for (RegionList.Region region : regions) {
                        if (region.regionId != lastRegion.regionId) {
                            sameCategoryRegions.add(region);
                        }
                    }
                } else {
                    for (RegionList.Region region : regions) {
                        if (region.regionId != lastRegion.regionId) {
                            autoSortCategoryRegions.add(region);
                        }
                    }
                }
            } else {
                otherCategoryRegions.addAll(regions);
            }
        }
        List<RegionList.Region> result = new ArrayList<>();
        // If no line test result is cached, buckets are added unfiltered and unsorted in their
        // country order.
        ILineQuality qualitySnapshot = TikAvailable.get().getLastTestDirectly();
        Set availableIds = qualitySnapshot == null
                ? null : qualitySnapshot.getAllAvailableLine();
        if (availableIds == null) {
            // A null set of available line IDs becomes an empty set, so no line counts as good.
            // Only the third bucket, which keeps non-good lines, can then add regions.
            availableIds = Collections.emptySet();
        }
        if (!sameCategoryRegions.isEmpty()) {
            if (qualitySnapshot == null) {
                result.addAll(sameCategoryRegions);
            } else {
                result.addAll(selectRegionsByQuality(qualitySnapshot, availableIds, sameCategoryRegions, returnSize, false));
            }
            // enough regions collected
            if (result.size() >= returnSize) {
                return limitList(result, returnSize);
            }
        }

        if (!autoSortCategoryRegions.isEmpty()) {
            if (qualitySnapshot == null) {
                result.addAll(autoSortCategoryRegions);
            } else {
                result.addAll(selectRegionsByQuality(qualitySnapshot, availableIds, autoSortCategoryRegions, returnSize, false));
            }
            // enough regions collected
            if (result.size() >= returnSize) {
                return limitList(result, returnSize);
            }
        }

        if (!otherCategoryRegions.isEmpty()) {
            if (qualitySnapshot == null) {
                result.addAll(otherCategoryRegions);
            } else {
                result.addAll(selectRegionsByQuality(qualitySnapshot, availableIds, otherCategoryRegions, returnSize, true));
            }
        }
        // The combined list can exceed `returnSize` when buckets were added whole without a
        // snapshot, so it is trimmed one last time here.
        return limitList(result, returnSize);
    }

    @NonNull
    private static List<RegionList.Region> selectRegionsByQuality(@NonNull ILineQuality scores, @NonNull Set<Integer> goodLineIds, @NonNull List<RegionList.Region> availableRegions, int returnSize, boolean shouldReturnBad) {
        List<Pair<RegionList.Region, LineInfo>> goodPair = new ArrayList<>();
        List<Pair<RegionList.Region, LineInfo>> defaultPair = new ArrayList<>();
        List<Pair<RegionList.Region, LineInfo>> badPair = new ArrayList<>();
        Map<Integer, Long> qualityMap = new HashMap<>();
        for (final RegionList.Region region : availableRegions) {
            if (region.isSystem()) {
                continue;
            }
            if (region.lines == null || region.lines.isEmpty()) {
                continue;
            }
            for (LineInfo line : region.lines) {
                // The double negation keeps a line when it is free or when the user is VIP.
                if (line != null && !(!line.isFree && !UserManager.getInstance().isVip())) {
                    int lineId = line.id;
                    Long ping = scores.getRealtimePingTime(lineId);
                    if (ping != null && ping > 0) {
                        qualityMap.put(lineId, ping);
                    } else {
                        // Lines without a positive real-time ping get `Integer.MAX_VALUE` as a
                        // long, so they sort after every measured line.
                        qualityMap.put(lineId, Integer.MAX_VALUE + 0L);
                    }
                    Pair<RegionList.Region, LineInfo> tyPair = new Pair<>(region, line);
                    // blocked lines only count as bad ones
                    if (LineHealthTracker.getInstance().isBlocked(lineId)) {
                        if (shouldReturnBad) {
                            badPair.add(tyPair);
                        }
                        // A blocked line never counts as good, even if its ID is in `goodLineIds`.
                        continue;
                    }
                    if (goodLineIds.contains(lineId)) {
                        goodPair.add(tyPair);
                    } else {
                        if (shouldReturnBad) {
                            defaultPair.add(tyPair);
                        }
                    }
                }
            }
        }
        final Comparator<Pair<RegionList.Region, LineInfo>> comparator = (first, second) -> {
            long firstPing = getLinePing(qualityMap, first);
            long secondPing = getLinePing(qualityMap, second);
            return Long.compare(firstPing, secondPing);
        };
        if (!goodPair.isEmpty()) {
            Collections.sort(goodPair, comparator);
        }
        if (!defaultPair.isEmpty()) {
            Collections.sort(defaultPair, comparator);
        }
        if (!badPair.isEmpty()) {
            Collections.sort(badPair, comparator);
        }

        Map<RegionList.Region, Integer> regionCounts = new HashMap<>();
        // The loop stops on the number of distinct regions, not the number of lines. Extra lines
        // from regions already counted keep raising those regions' counts while slots remain.
        while (regionCounts.size() < returnSize) {
            if (goodPair.isEmpty()) {
                break;
            }
            final Pair<RegionList.Region, LineInfo> entry = goodPair.remove(0);
            Integer count = regionCounts.get(entry.first);
            regionCounts.put(entry.first, count == null ? 1 : count + 1);
        }
        while (regionCounts.size() < returnSize) {
            if (defaultPair.isEmpty()) {
                break;
            }
            final Pair<RegionList.Region, LineInfo> entry = defaultPair.remove(0);
            // Non-good lines only add new regions with a count of 1. They never add to the count
            // of a region that already has good lines.
            if (regionCounts.get(entry.first) == null) {
                regionCounts.put(entry.first, 1);
            }
        }

        final List<Map.Entry<RegionList.Region, Integer>> resultList = new ArrayList<>(regionCounts.entrySet());
        // Sorts by line count, highest first. `Collections.sort` is stable, but the input comes
        // from a `HashMap`, so the order of tied regions is not defined.
        Collections.sort(resultList, (first, second) -> second.getValue() - first.getValue());
        final List<RegionList.Region> regions = new ArrayList<>();
        while (regions.size() < returnSize && !resultList.isEmpty()) {
            regions.add(resultList.remove(0).getKey());
        }
        return regions;
    }

    private static long getLinePing(Map<Integer, Long> qualityMap, Pair<RegionList.Region, LineInfo> pair) {
        Long ping = qualityMap.get(pair.second.id);
        // A line missing from the map gets the same `Integer.MAX_VALUE` value used for unpinged
        // lines.
        return ping == null ? Integer.MAX_VALUE + 0L : ping;
    }

    private String buildIssueReportBody() {
        String lineSeparator = System.lineSeparator();
        // Builds a plain-text support body from the OS API level, app version, current network
        // name and user ID. The lines are joined with the platform line separator.
        return "------  DO NOT DELETE THE FOLLOWING INFORMATION  ------" + lineSeparator + "" + "Issue Description: Connection Failed after 2 retries" + lineSeparator + "" + "Operating System: Android" + lineSeparator + "" + "System version: " + Build.VERSION.SDK_INT + lineSeparator + "" + "App Version: " + ServerDateUtils.getAppVersion(this) + lineSeparator + "" + "Network Types: " + NetworkUtils.getNetworkNamePair(FobApp.getAppContext()).second + lineSeparator + "" + "User ID: " + UserManager.getInstance().getUserIdText();
    }

    private String issueReportTitle() {
        return "【Issue Report】";
    }

    /**
     * Clears both fields before disposing and dismissing. Any dismiss listener or stream callback
     * that runs during this call therefore sees no dialog and returns early. The return value
     * tells the caller whether a dialog was actually open.
     */
    private boolean dismissResetDialog() {
        final Dialog dialog = resetDialog;
        final CompositeDisposable subscription = resetSubscription;
        resetDialog = null;
        resetSubscription = null;
        DisposableUtils.dispose(subscription);
        if (dialog != null) {
            dialog.dismiss();
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(@NonNull VpnMessages.ConnectResult status) {
        ConnectData errorData = status.data;
        if (errorData == null) {
            return;
        }
        // Events whose `tryComplete` returns false are ignored completely. Not even the retry
        // counter changes.
        if (!errorData.tryComplete()) {
            return;
        }
        if (errorData.isIndependent()) {
            // The global retry counter is raised for every independent result, even if the reason
            // check below then discards the event.
            VpnState.incrementRetry();
        }
        // Only reason 7 rebuilds the page. Every other reason stops here after the counter update.
        if (errorData.getReason() != 7) {
            return;
        }
        final Intent fromIntent = getIntent();
        final int fromRetryCount = VpnState.getRetryCount();
        // Counts how many times this page has been rebuilt. For example, a page first opened with
        // extra 0 is relaunched with 1, then 2.
        final int retryCount = fromIntent.getIntExtra(EXTRA_FROM_RETRY_COUNT, 0) + 1;
        Intent tryIntent = new Intent(this, ConnectFailedActivity.class)
                .putExtra(EXTRA_CONNECT_TYPE, fromIntent.getIntExtra(EXTRA_CONNECT_TYPE, -1))
                .putExtra(EXTRA_REPEAT_FAIL_COUNT, fromRetryCount)
                .putExtra(EXTRA_FROM_RETRY_COUNT, retryCount)
                .putExtra(EXTRA_NOW_FAIL_TYPE, errorData.getNetworkErrorCount() > errorData.getServerErrorCount()
                        ? ConnectFailedActivity.FAIL_TYPE_RESET
                        : (errorData.getServerErrorCount() > 0 ? ConnectFailedActivity.FAIL_TYPE_RECONNECT : ConnectFailedActivity.FAIL_TYPE_NONE))
                .putExtra(EXTRA_SOLUTION_TYPE, status.progress);
        // Replacing the activity intent lets any later rebuild, or a later `getIntent` read, start
        // from these new extras.
        setIntent(tryIntent);
        applyLaunchIntent(tryIntent, false);
        // Any reset dialog still open belongs to the earlier failure, so it is closed after the
        // new layout is applied.
        dismissResetDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull VpnMessages.StartEvent ev) {
        // Finishes the page only if a reset dialog was open when the connection start event
        // arrived. Without a dialog the page stays on screen.
        if (dismissResetDialog()) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull VpnMessages.ServiceTarget ev) {
        // Same rule as the start event: the page closes only if a reset dialog was open.
        if (dismissResetDialog()) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull VpnMessages.StatusFlags status) {
        // Only closes the dialog. The page itself stays open.
        dismissResetDialog();
    }

    @OnClick(R.id.btn_reconnect)
    public void onReconnectClicked() {
        // Passing false means no new line was chosen. In retry mode this raises `reconnectCount`
        // and asks the caller to retry. Action code 2 marks the reconnect button.
        finishWithResult(false);
        ReportManager.getInstance().getReconnectListener().onReconnectButtonClick(statusType, 2);
    }

    /**
     * Maps solution codes 100 to 102 to tip strings. Any other code returns 0, which makes
     * `applyLaunchIntent` leave `tvOtherTips` untouched.
     */
    private int getSolutionTextRes(int solution) {
        switch (solution) {
            case 100:
                return R.string.tips_sln_restart_phone;
            case 101:
                return R.string.tips_sln_free_space;
            case 102:
                return R.string.tips_sln_establish;
            default:
                return 0;
        }
    }

    private void applyLaunchIntent(Intent intent, boolean reportEvent) {
        // The region is resolved before the intent is read, because both the reconnect and the
        // reset layouts need it.
        RegionList.Region region = LineManager.getInstance().resolveSelectedRegion();
        int connectType;
        int retryCount;
        int fromRetryCount;
        int failType;
        int slnType;
        if (intent != null) {
            // Any missing extra defaults to 0, which for the fail type means NONE and leads to the
            // plain-tip branch.
            connectType = intent.getIntExtra(EXTRA_CONNECT_TYPE, FAIL_TYPE_NONE);
            retryCount = intent.getIntExtra(EXTRA_REPEAT_FAIL_COUNT, FAIL_TYPE_NONE);
            fromRetryCount = intent.getIntExtra(EXTRA_FROM_RETRY_COUNT, FAIL_TYPE_NONE);
            failType = intent.getIntExtra(EXTRA_NOW_FAIL_TYPE, FAIL_TYPE_NONE);
            slnType = intent.getIntExtra(EXTRA_SOLUTION_TYPE, 0);
        } else {
            connectType = retryCount = fromRetryCount = failType = FAIL_TYPE_NONE;
            slnType = 0;
        }
        // Clears the main action handler so that a rebuild from `onError` cannot leave the
        // previous layout's contact-support or reset handler attached.
        btnMainAction.setOnClickListener(null);
        if (failType == FAIL_TYPE_RECONNECT) {
            retryRequested = true;
            // Passes the static counters, so the limit check sees failures from earlier instances
            // as well.
            showReconnectOptions(region, reconnectCount, resetCount);
        } else if (failType == FAIL_TYPE_RESET) {
            retryRequested = true;
            showResetNetworkOption(region, reconnectCount, resetCount);
        } else {
            retryRequested = false;
            statusType = 5;
            int otherTipsRes = getSolutionTextRes(slnType);
            if (otherTipsRes != 0) {
                tvOtherTips.setText(otherTipsRes);
                tvOtherTips.setVisibility(View.VISIBLE);
            }
        }

        if (reportEvent) {
            // The report is sent after the branches above, so `statusType` already holds the state
            // code of the layout just shown.
            ReportManager.getInstance().getReconnectListener().onReconnectPageFailCount(statusType, retryCount);
        }
    }

    /**
     * Sets both shared counters back to 0 for every instance, which removes the contact-support
     * fallback until new failures add up again.
     */
    public static void resetCounters() {
        resetCount = FAIL_TYPE_NONE;
        reconnectCount = FAIL_TYPE_NONE;
    }

    /**
     * Sets the same two shared counters to 0, exactly like `resetCounters`.
     */
    public static void clearCounters() {
        resetCount = FAIL_TYPE_NONE;
        reconnectCount = FAIL_TYPE_NONE;
    }

    /**
     * Shows a single contact-support action with the reconnect button still visible, and hides the
     * suggestion list.
     */
    private void showContactSupportOption() {
        btnMainAction.setText(R.string.btn_action_contact_support);
        tvMainActionTips.setText(R.string.action_desc_contact_support);
        setViewsVisibility(View.GONE, tvOptionsHeader, rcvOptions);
        setViewsVisibility(View.VISIBLE, btnMainAction, tvMainActionTips, btnReconnect, tvSwitchNetTips);
        btnMainAction.setOnClickListener(this::onContactSupportClicked);
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        // The dialog and its subscriptions are torn down before the activity is destroyed, so
        // neither outlives the window it was attached to.
        dismissResetDialog();
        super.onDestroy();
    }

    private void showReconnectOptions(RegionList.Region region, int reconnectCount, int resetCount) {
        // A count of 2 or more for either counter replaces the reconnect layout with contact
        // support. For example, `reconnectCount` 2 with `resetCount` 0 still gives state 4.
        if (reconnectCount >= 2 || resetCount >= 2) {
            statusType = 4;
            showContactSupportOption();
            return;
        }
        // An auto region gets no suggestion list, only the reconnect button and the network tip.
        if (region.isAuto()) {
            statusType = 2;
            setViewsVisibility(View.GONE, btnMainAction, tvMainActionTips, tvOptionsHeader, rcvOptions);
            setViewsVisibility(View.VISIBLE, btnReconnect, tvSwitchNetTips);
            return;
        }
        statusType = 1;
        setViewsVisibility(View.GONE, btnMainAction, tvMainActionTips);
        setViewsVisibility(View.VISIBLE, btnReconnect, tvOptionsHeader, rcvOptions, tvSwitchNetTips);
        RegionSuggestionAdapter adapter = new RegionSuggestionAdapter();
        List regions = new ArrayList<RegionList.Region>();
        // The default region is always the first item. At most three suggestions follow it, so the
        // list can hold up to 4 entries.
        regions.add(LineManager.getInstance().getDefaultRegion());
        adapter.setNewData(regions);
        try {
            List<RegionList.Region> selectRegions = collectSuggestedRegions(region, 3);
            regions.addAll(selectRegions);
        } catch (Throwable _ex) {
        }
        adapter.setOnItemClickListener((quickAdapter, view, position) -> onSuggestedRegionClicked(regions, quickAdapter, view, position));
        rcvOptions.setLayoutManager(new LinearLayoutManager(this));
        rcvOptions.setAdapter(adapter);
    }

    private void showResetNetworkOption(RegionList.Region region, int reconnectCount, int resetCount) {
        // Uses the same limit of 2 as `showReconnectOptions`, so repeated resets also end in
        // contact support.
        if (reconnectCount >= 2 || resetCount >= 2) {
            statusType = 4;
            showContactSupportOption();
            return;
        }
        statusType = 5;
        btnMainAction.setText(R.string.btn_action_reset_network);
        tvMainActionTips.setText(R.string.action_desc_reset_network);
        setViewsVisibility(View.GONE, tvOptionsHeader, rcvOptions);
        setViewsVisibility(View.VISIBLE, btnMainAction, tvMainActionTips, btnReconnect, tvSwitchNetTips);
        btnMainAction.setOnClickListener(this::onResetNetworkClicked);
    }

    private void onResetNetworkClicked(View view) {
        // The count goes up when the button is pressed, before the reset has any outcome. The
        // `increment` helper stops it at `Integer.MAX_VALUE`.
        resetCount = increment(resetCount);
        ReportManager.getInstance().getReconnectListener().onReconnectButtonClick(statusType, 1);
        Dialog currentDialog = this.resetDialog;
        CompositeDisposable currentSubscription = this.resetSubscription;
        ConnectFailedActivity owner = this;
        // The old subscription is disposed before the new dialog subscribes, so two progress
        // streams never drive the page at once.
        DisposableUtils.dispose(currentSubscription);
        resetSubscription = new CompositeDisposable();
        // The `doOnError` and `doOnNext` handlers run on the same stream the dialog subscribes to.
        // This page then closes the dialog on an error or on a finished but failed reset.
        resetDialog = createResetDialog(owner, statusType, resetSubscription, HttpClientManager.getInstance(owner).observeSpeedResult()
                .doOnError(this::onResetStatusError)
                .doOnNext(this::onResetStatusUpdate));
        // The previous dialog is dismissed only after its replacement is shown, so the screen is
        // not left without a dialog in between.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    private void onResetStatusUpdate(@NonNull Pair<Double, Boolean> status) throws Exception {
        // A progress of at least 1.0 with no success flag means the reset ended without success,
        // so the dialog is closed. A successful finish is left to `updateResetProgress`.
        if (status.first != null && status.first >= 1.0
                && !Boolean.TRUE.equals(status.second)) {
            dismissResetDialog();
        }
    }

    private void onResetStatusError(Throwable err) throws Exception {
        dismissResetDialog();
    }

    private boolean sendSupportEmail(String address, String subject, String content) {
        Intent intent = ShareIntents.createEmailIntent(this, address, subject, content);
        // A null intent means no email intent could be built, and the caller then falls back to
        // the in-app support screen.
        if (intent == null) {
            return false;
        }
        List<ResolveInfo> resolveInfos = null;
        // A failing package query is ignored and leaves `resolveInfos` null. In that case the
        // intent is launched without any handler check.
        try {
            resolveInfos = getPackageManager().queryIntentActivities(
                    intent, 0);
        } catch (Throwable _ex) {
        }
        try {
            // If the query succeeded but found no handlers, the intent is built again with the
            // same arguments before being started.
            if (resolveInfos != null && resolveInfos.isEmpty()) {
                intent = ShareIntents.createEmailIntent(this, address, subject, content);
            }
            if (intent == null) {
                return false;
            }
            // `FLAG_ACTIVITY_NEW_TASK` is added before starting. Any error from the start, such as
            // no activity found, returns false so the caller uses its fallback.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Throwable _ex) {
            return false;
        }
    }

    private void finishWithResult(boolean selectLine) {
        if (selectLine) {
            // Picking a region resets the reconnect counter, and this happens before the retry
            // check, so it applies even to a page not in retry mode.
            reconnectCount = 0;
        }
        // Outside retry mode the caller only receives `RESULT_OK` with no data.
        if (!retryRequested) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        if (!selectLine) {
            // Only the reconnect button adds to the counter. A region pick returns without raising
            // it.
            reconnectCount = increment(reconnectCount);
        }
        Intent resultIntent = new Intent();
        // The result extra tells the caller to retry, using retry type 7.
        resultIntent.putExtra("extra_retry_type", 7);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void setViewsVisibility(int visibility, View... views) {
        if (views == null || views.length <= 0) {
            return;
        }
        for (View view : views) {
            // Null views are skipped, and `setVisibility` is only called when the visibility
            // actually changes.
            if (view != null && view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Adds 1 unless the value is already `Integer.MAX_VALUE`, so repeated calls never overflow
     * into negative numbers.
     */
    private static int increment(int value) {
        if (value < Integer.MAX_VALUE) {
            value += 1;
        }
        return value;
    }

    /**
     * Builds and shows a non-cancelable dialog whose striped progress bar follows the `progress`
     * stream. The subscription is added to `disposable` and tied to the activity lifecycle through
     * RxLife, so disposing the composite or destroying the activity stops the updates.
     * `animationRunning` is shared by the show, dismiss, error and complete handlers. Because the
     * animation only starts on a false-to-true change and only stops on a true-to-false change,
     * each start or stop runs once per change.
     */
    private static Dialog createResetDialog(@NonNull ComponentActivity context, int pageType, CompositeDisposable disposable, Observable<Pair<Double, Boolean>> progress) {
        final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_reset_network, null);
        final FrameLayout progressRoot = dialogLayout.findViewById(R.id.progress_bar_root);
        final ImageView progressBar = dialogLayout.findViewById(R.id.progress_bar);
        final View cancelButton = dialogLayout.findViewById(R.id.btn_cancel);
        final TextView headerTextView = dialogLayout.findViewById(R.id.tv_status_header);
        final TextView descTextView = dialogLayout.findViewById(R.id.tv_status_text);
        headerTextView.setVisibility(View.GONE);
        descTextView.setVisibility(View.VISIBLE);
        progressRoot.setVisibility(View.VISIBLE);

        final StripedProgressDrawable progressDrawable = new StripedProgressDrawable(0xFF57D6FA, 0xFF4EC8F2);
        // The bar size comes from the root's layout params minus its padding, so the root needs
        // fixed pixel sizes in the layout for the values to be positive.
        final int progressWidth = progressRoot.getLayoutParams().width - progressRoot.getPaddingLeft() - progressRoot.getPaddingRight();
        final int progressHeight = progressRoot.getLayoutParams().height - progressRoot.getPaddingTop() - progressRoot.getPaddingBottom();
        // The third argument is half of the bar height.
        progressDrawable.setSize(progressWidth, progressHeight, progressHeight / 2F);
        progressBar.setScaleType(ImageView.ScaleType.FIT_START);
        progressBar.setImageDrawable(progressDrawable);
        progressBar.setClipToOutline(false);
        AtomicBoolean animationRunning = new AtomicBoolean(false);

        final Dialog dialog = new Dialog(context, R.style.loading_dialog);
        cancelButton.setOnClickListener(v -> onDialogCancelClicked(dialog, pageType, v));
        // Back presses and outside touches cannot close the dialog. Only the cancel button, the
        // stream result or the activity's own calls close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Window window = dialog.getWindow();
        // Top padding of one third of the screen height, together with top gravity below, places
        // the content in the upper middle of the screen.
        dialogLayout.setPadding(0, context.getResources().getDisplayMetrics().heightPixels / 3, 0, 0);
        final WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.75F;
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(params);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        dialog.setOnDismissListener(d -> onDialogDismissed(animationRunning, progressDrawable, d));
        // Makes sure event 50 is reported only once per dialog, even if the show listener fires
        // again.
        AtomicBoolean shown = new AtomicBoolean(false);
        dialog.setOnShowListener(d -> onDialogShown(shown, pageType, animationRunning, progressDrawable, d));
        // The dialog is shown before subscribing, so the first progress value can already update a
        // visible bar.
        dialog.show();
        disposable.add(progress.as(RxLife.as(context))
                .subscribe(new ConnectFailedCallback(progressDrawable, progressBar, animationRunning, headerTextView, descTextView, progressRoot, pageType, disposable, context, dialog)
                        , error -> onProgressError(progressDrawable, animationRunning, progressBar, error)
                        , () -> onProgressComplete(progressDrawable, animationRunning, progressBar)));
        return dialog;
    }

    public static void updateResetProgress(StripedProgressDrawable progressDrawable, ImageView progressBar, AtomicBoolean animationRunning, TextView headerTextView, TextView descTextView, FrameLayout progressRoot, int pageType, CompositeDisposable disposables, ComponentActivity context, Dialog resetDialog, Pair<Double, Boolean> progressValue) {

        // The stream must give a non-null first value, because `Math.min` unboxes it.
        final Double progressValueFirst = (progressValue.first);
        final Boolean isSuccess = (progressValue.second);
        // Values above 1 are clamped. For example, 0.4 sets the bar to 0.4 with the animation
        // still on, while 1.3 becomes 1 and ends the animation.
        double currentProgress = Math.min(progressValueFirst, 1);
        progressDrawable.setProgress(currentProgress, currentProgress < 1);
        if (currentProgress < 1) {
            progressBar.invalidate();
            return;
        }
        // Once progress reaches 1, the stripe animation stops whether or not the reset succeeded.
        stopProgressAnimation(progressDrawable, animationRunning, progressBar);
        if (Boolean.TRUE.equals(isSuccess)) {
            headerTextView.setText(R.string.tips_status_reset_successful);
            descTextView.setText(R.string.tips_status_connecting);
            progressRoot.setVisibility(View.GONE);
            headerTextView.setVisibility(View.VISIBLE);
            ReportManager.getInstance().getReconnectListener().onReconnectPageEvent70(pageType);
            // Posts the string event "connectRetry" on the default EventBus for whichever
            // subscriber handles retries.
            EventBus.getDefault().post("connectRetry");
            // After a success the dialog stays up showing "connecting" and closes itself after one
            // minute, unless a VPN event or the page closes it first.
            disposables.add(Observable.timer(1, TimeUnit.MINUTES)
                    .as(RxLife.as(context))
                    .subscribe(aLong -> dismissIfShowing(resetDialog, aLong)));
        } else {
            // A reset that finishes without success shows a toast and closes the dialog straight
            // away.
            ToastUtils.showAppResource(R.string.tips_status_reset_end);
            resetDialog.dismiss();
        }
    }

    private static void stopProgressAnimation(StripedProgressDrawable progressDrawable, AtomicBoolean animationRunning, View progressBar) {
        // The compare-and-set ensures only the first caller stops the drawable. Later calls from
        // error, complete or dismiss do nothing.
        if (!animationRunning.compareAndSet(true, false)) {
            return;
        }
        progressDrawable.stop();
        progressBar.invalidate();
    }

    private static void onProgressError(StripedProgressDrawable progressDrawable, AtomicBoolean animationRunning, ImageView progressBar, Throwable error)
            throws Exception {
        stopProgressAnimation(progressDrawable, animationRunning, progressBar);
    }

    private static void onProgressComplete(StripedProgressDrawable progressDrawable, AtomicBoolean animationRunning, ImageView progressBar)
            throws Exception {
        stopProgressAnimation(progressDrawable, animationRunning, progressBar);
    }

    private static void onDialogCancelClicked(Dialog dialog, int pageType, View view) {
        dialog.dismiss();
        // Event 60 reports that the user cancelled the reset dialog.
        ReportManager.getInstance().getReconnectListener().onReconnectPageEvent60(pageType);
    }

    private static void onDialogDismissed(AtomicBoolean animationRunning, StripedProgressDrawable progressDrawable, DialogInterface dialog) {
        // Dismissing while the animation is already stopped does nothing, which avoids a second
        // `stop` call after `stopProgressAnimation`.
        if (!animationRunning.compareAndSet(true, false)) {
            return;
        }
        progressDrawable.stop();
    }

    private static void onDialogShown(AtomicBoolean statusReported, int pageType, AtomicBoolean animationRunning, StripedProgressDrawable progressDrawable, DialogInterface dialog) {
        if (statusReported.compareAndSet(false, true)) {
            ReportManager.getInstance().getReconnectListener().onReconnectPageEvent50(pageType);
        }

        // Starts the stripe animation only on the first false-to-true change of the flag.
        if (!animationRunning.compareAndSet(false, true)) {
            return;
        }
        progressDrawable.start();
    }

    private static void dismissIfShowing(Dialog resetDialog, Long aLong) throws Exception {
        // The timer may fire after the dialog was closed another way, so it checks `isShowing`
        // first.
        if (resetDialog.isShowing()) {
            resetDialog.dismiss();
        }
    }

    /**
     * Public entry point. The extras written here are read back by `applyLaunchIntent`, and
     * failType picks which layout the page shows.
     */
    public static void startForResult(Activity context, int from, int repeatFail, int fromRetryCount, int failType, int slnType, int requestCode) {
        context.startActivityForResult(new Intent(context, ConnectFailedActivity.class).putExtra(EXTRA_CONNECT_TYPE, from).putExtra(EXTRA_REPEAT_FAIL_COUNT, repeatFail)
                .putExtra(EXTRA_FROM_RETRY_COUNT, fromRetryCount)
                .putExtra(EXTRA_SOLUTION_TYPE, slnType)
                .putExtra(EXTRA_NOW_FAIL_TYPE, failType), requestCode);
    }

    /**
     * Draws each suggested region as its display name next to its icon, loaded through the common
     * `ImageLoader`.
     */
    private static class RegionSuggestionAdapter extends BaseQuickAdapter<RegionList.Region, com.chad.library.adapter.base.BaseViewHolder> {

        public RegionSuggestionAdapter() {
            super(R.layout.item_region_suggestion);
        }

        @Override
        protected void convert(BaseViewHolder holder, RegionList.Region region) {
            holder.setText(R.id.item_content, region.getRegionDisplayName());
            ImageView imageView = (ImageView) holder.getView(R.id.item_image);
            ImageLoader.loadTransformedImage(imageView, region.icon);
        }
    }
}
