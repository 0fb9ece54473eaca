/*
 * Lets the user pick a server region and hands the choice back to the calling activity through
 * LineManager plus a RESULT_OK result. initViews sets up a country RecyclerView (countryAdapter)
 * and a flat ListView (regionAdapter), then either renders the countries LineManager already holds
 * or fetches them first. Each edit of the search box calls filterRegions, which refreshes a
 * lowercase search index keyed by LineManager's update count and swaps the country list for the
 * matching regions. Taps on a region row or a line all pass through applyPreferredLine,
 * connectToRegion and finishWithRegion. The searchActive flag is shared by filterRegions,
 * resetSearchState and showRegionList.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.DensityUtil;
import com.tordevio.core.util.TooltipHelper;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.activity.BaseRegionListActivity;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.ProfileRefreshEvent;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;
import com.melnovio.svpn.adapter.RegionAdapter;
import com.melnovio.svpn.adapter.RegionLineAdapter;
import com.melnovio.svpn.route.PageRouter;
import com.melnovio.svpn.route.PopupHost;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as a PingManager.PingCallback; its onFinish override below has an empty body.
 */
@SuppressLint("NonConstantResourceId")
public class RegionListActivity extends BaseRegionListActivity implements PingManager.PingCallback {
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.iv_upgrade)
    ImageView ivUpgrade;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.ll_clear)
    LinearLayout llClear;
    @BindView(R.id.ll_search)
    LinearLayout llSearch;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;
    /**
     * Popup handle: each createPopup call receives the previous handle and its result replaces it,
     * and onDestroy dismisses whatever is stored last.
     */
    private PopupHost route;
    /**
     * True while search results are shown; it makes showRegionList skip the free and premium
     * grouping.
     */
    private boolean searchActive = false;
    /**
     * Rows given to countryAdapter; refreshCountryList clears and rebuilds this list on every
     * call.
     */
    List<MultiItemEntity> displayItems = new ArrayList<>();
    /**
     * Same view as the bound list field, looked up again in initViews; it only shows search
     * results.
     */
    private ListView listView;
    private RegionLineAdapter countryAdapter;
    private RegionAdapter regionAdapter;

    /**
     * 已构建索引的 LineManager 更新版本号；null 表示尚未构建。
     */
    private volatile Integer lastLineVersion = null;

    /**
     * Maps each region to its lowercase search string; LinkedHashMap keeps the country-then-region
     * order of getCountries(), so search results follow that order.
     */
    private final Map<RegionList.Region, String> regionSearchIndex = new LinkedHashMap<>();

    /**
     * Has the shape of DialogInterface.OnClickListener so it can be passed as a method reference
     * for the Cancel button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Click handler for the help icon that initViews adds to the action bar for VIP users.
     */
    private void showHelp(View view) {
        showSuggestionDialog(RegionListActivity.this);
    }

    /**
     * The caller gets RESULT_OK with requestCode from finishWithRegion; the chosen region is
     * stored in LineManager, and the result intent carries no extras.
     */
    public static void start(Activity context, int requestCode) {
        Intent intent = new Intent(context, RegionListActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 整理节点列表：丢弃 null 与系统节点，将 free 节点归入免费组、其余节点归入付费组；
     * 存在 free 节点时，在免费组与付费组前各插入带标题的虚拟 Region（用于 UI 标头展示）。
     * 空列表直接返回 0，不插入任何标头。
     *
     * @return free 节点的数量
     */
    private int arrangeRegions(List<RegionList.Region> sortedList) {
        // Rewrites sortedList in place. Example: [F1, P1, F2, systemRegion] becomes [FreeTitle,
        // F1, F2, PremiumTitle, P1] and the method returns 2, with freeAutoSelectOffset 1 and
        // premiumTitlePos 3.
        if (CollectionUtils.isEmpty(sortedList)) return 0;
        final int freeTitlePos = 0;
        List<RegionList.Region> freeSortedList = new ArrayList<>();
        List<RegionList.Region> premiumSortedList = new ArrayList<>();
        for (RegionList.Region region : sortedList) {
            if (region == null || region.isSystem()) continue;
            if (region.isFree) {
                freeSortedList.add(region);
            } else {
                premiumSortedList.add(region);
            }
        }
        int freeAutoSelectOffset = 0;
        // The input is emptied only after both groups have been copied out, because the caller's
        // list is refilled with the arranged result.
        sortedList.clear();
        if (!freeSortedList.isEmpty()) {
            freeAutoSelectOffset = freeTitlePos + 1;
            sortedList.add(freeTitlePos, new RegionList.Region(getResources().getString(R.string.free_server)));
        }
        // With no free regions the offset stays 0, no titles are added, and the list holds only
        // the premium regions.
        sortedList.addAll(freeAutoSelectOffset, freeSortedList);
        int premiumTitlePos = freeAutoSelectOffset + freeSortedList.size();
        if (!freeSortedList.isEmpty()) {
            sortedList.add(premiumTitlePos, new RegionList.Region(getResources().getString(R.string.premium_server)));
        }
        sortedList.addAll(premiumSortedList);
        return freeSortedList.size();
    }

    /**
     * Passes null, so any preferred line set earlier on this region object is cleared before
     * selection.
     */
    private void selectRegion(RegionList.Region region) {
        applyPreferredLine(region, null);
    }

    /**
     * 为 region 绑定首选 line，然后进入选择流程。
     */
    private void applyPreferredLine(RegionList.Region region, @Nullable LineInfo line) {
        region.setPreferredLine(line);
        connectToRegion(region);
    }

    /**
     * 统一的选择入口：点节点、点线路均走此处。
     * 未登录时先拉取用户信息再提交所选节点；已登录直接提交。
     */
    private void connectToRegion(RegionList.Region region) {
        // A signed-out user first fetches user info. The loading indicator stays up until
        // onRegionConnected or showLoadError stops it, and RxLife ties the subscription to this
        // activity's lifecycle.
        if (!UserManager.getInstance().isLoggedIn()) {
            loading(R.string.loading, true);
            UserManager.getInstance().fetchUserInfo()
                    .as(RxLife.as(this))
                    .subscribe(userInfo -> onRegionConnected(region, userInfo),
                            (OnError) this::showLoadError);
        } else {
            finishWithRegion(region);
        }
    }

    /**
     * 基于当前节点数据构建搜索索引，用于关键字搜索。
     * 索引格式：将国家名、地区名、线路名去重后以 “.” 拼接并全部小写，
     * 供后续 contains() 匹配使用。
     */
    private synchronized void buildSearchIndex() {
        // LineManager's update count works as a version number: the index is rebuilt only when the
        // count changes.
        int currentCount = LineManager.getInstance().getUpdateCount();
        // 版本号相同时无需重建
        if (lastLineVersion != null && lastLineVersion == currentCount) return;
        lastLineVersion = currentCount;

        List<CountryRegionLines.Country> countries = LineManager.getInstance().getCountries();
        Map<RegionList.Region, String> newIndex = new LinkedHashMap<>();
        // A null country list is treated as empty, which leaves the index empty after the swap
        // below.
        for (CountryRegionLines.Country country : countries == null ? Collections.<CountryRegionLines.Country>emptyList() : countries) {
            List<RegionList.Region> regions = country.getRegions();
            if (regions == null) {
                continue;
            }
            for (RegionList.Region region : regions) {
                StringBuilder indexBuilder = new StringBuilder();
                // The set drops repeated terms. Example: country "A", region "A" and line "B1"
                // give "a.b1." instead of "a.a.b1.".
                Set<String> terms = new LinkedHashSet<>();
                String regionDisplayName = region.getRegionDisplayName();
                terms.add(country.getName());
                terms.add(regionDisplayName);
                for (LineInfo line : region.lines) {
                    terms.add(line.getName());
                }
                for (String term : terms) {
                    indexBuilder.append(term).append(".");
                }
                // Lowercased with Locale.ROOT, as filterRegions does with the keyword, so matching
                // ignores case.
                newIndex.put(region, indexBuilder.toString().toLowerCase(Locale.ROOT));
            }
        }
        // The new map is filled completely first and then replaces the old contents, so regions
        // that no longer exist drop out of the index.
        regionSearchIndex.clear();
        regionSearchIndex.putAll(newIndex);
    }

    /**
     * 退出搜索模式：换回国家列表视图。
     */
    private void resetSearchState() {
        // Swaps back to the country RecyclerView.
        listView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        llSearch.setSelected(false);
        llClear.setVisibility(View.GONE);
        // 重置searchActive
        if (!CollectionUtils.isEmpty(LineManager.getInstance().getRegions2())) {
            // The flag is cleared only when LineManager has regions, the same condition under
            // which filterRegions sets it.
            searchActive = false;
        }
    }

    /**
     * 收起键盘并清空搜索框文字。
     */
    private void clearSearchInput() {
        etSearch.clearFocus();
        // Clearing the text fires afterTextChanged, so filterRegions("") runs and resets the
        // search views, and the clearFocus call above hides the cancel button.
        etSearch.setText("");
        TooltipHelper.hideKeyboard(this, etSearch);
    }

    private void showSuggestionDialog(Context context) {
        // Non-VIP users get no dialog; initViews adds the help icon only for VIP users.
        if (!UserManager.getInstance().isVip()) {
            return;
        }
        List<RegionList.Region> fastRegions = LineManager.getInstance().getBestRegions();
        if (fastRegions == null || fastRegions.isEmpty()) {
            ToastUtils.showCentered(this, "Check test not complete yet.");
            return;
        }
        int cornerRadius = DensityUtil.dipToPx(context, 12.0F);
        int padding = DensityUtil.dipToPx(context, 18.0F);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(cornerRadius);
        bg.setColor(0xFFF4F4F4);
        // Insets the rounded grey background by the padding on every side of the dialog window.
        InsetDrawable inset = new InsetDrawable(bg, padding);
        // 动态生成带链接的文本
        SpannableStringBuilder text = new SpannableStringBuilder();
        // 点击后关闭弹窗并跳转到对应位置
        AtomicReference<AlertDialog> dialog = new AtomicReference<>();
        for (RegionList.Region region : fastRegions) {
            int start = text.length();
            text.append(region.getRegionDisplayName());
            int end = text.length();
            // 设置文字颜色为蓝色，模拟链接外观
            text.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // 添加点击事件
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    dialog.get().dismiss();
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    Objects.requireNonNull(linearLayoutManager);
                    // Walks countryAdapter's current rows. A matching visible region row, compared
                    // by regionId, is scrolled to directly; otherwise the country whose regions
                    // contain the region is scrolled to, after being expanded if it is collapsed
                    // and has more than one region. The offset is 20 px.
                    for (int i = 0; i < countryAdapter.getItemCount(); i++) {
                        MultiItemEntity item = (MultiItemEntity) countryAdapter.getItem(i);
                        if (item instanceof RegionList.Region && ((RegionList.Region) item).regionId == region.regionId) {
                            linearLayoutManager.scrollToPositionWithOffset(i, 20);
                            break;
                        } else if (item instanceof CountryRegionLines.Country) {
                            CountryRegionLines.Country country = (CountryRegionLines.Country) item;
                            if (country.getRegions().contains(region)) {
                                if (!country.isExpanded() && country.getRegions().size() > 1) {
                                    countryAdapter.expand(i);
                                }
                                linearLayoutManager.scrollToPositionWithOffset(i, 20);
                                break;
                            }
                        }
                    }
                }
            }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The separator follows every region name, including the last one.
            text.append(",   ");
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Suggestion")
                .setMessage(text)
                .setNegativeButton(R.string.cancel, RegionListActivity::dismissDialog)
                .create();
        dialog.set(alertDialog);
        alertDialog.show();
        // Set after show() so the dialog's window exists when the drawable is applied.
        alertDialog.getWindow().setBackgroundDrawable(inset);
        // 让 TextView 支持文字点击（默认弹窗里需要设置一次）
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void finishWithRegion(RegionList.Region region) {
        // An unavailable region opens a popup anchored to the action bar and leaves the activity
        // open.
        if (!LineManager.getInstance().isRegionAvailable(region)) {
            route = PageRouter.createPopup(this, "servers", 5, route);
            route.showAt(tikActionBar, null);
            return;
        }
        // The selection travels through LineManager; the result intent is empty.
        LineManager.getInstance().setPendingRegion(region);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void refreshCountryList() {
        if (!CollectionUtils.isEmpty(LineManager.getInstance().getCountries())) {
            // For each country, marks its last child with isLast when it has more than one child,
            // and sets hasFree or hasVip from each child's isFree. Example: children [free, paid]
            // set both flags and mark the paid child as last.
            for (int i = 0; i < LineManager.getInstance().getCountries().size(); i++) {
                List<RegionList.Region> array = LineManager.getInstance().getCountries().get(i).getSubItems();
                if (!CollectionUtils.isEmpty(array) && array.size() > 1) {
                    // 最后一个子项加一个标记
                    array.get(array.size() - 1).isLast = true;
                }
                for (int j = 0; j < array.size(); j++) {
                    if (array.get(j).isFree) {
                        LineManager.getInstance().getCountries().get(i).setHasFree(true);
                    } else {
                        LineManager.getInstance().getCountries().get(i).setHasVip(true);
                    }
                }
            }
            // Row order: the free auto entry, the all auto entry, the beta country only if it has
            // regions, then the real countries.
            displayItems.clear();
            displayItems.add(CountryRegionLines.Country.createFreeAutoCountry());
            displayItems.add(CountryRegionLines.Country.createAllAutoCountry());
            CountryRegionLines.Country betaCountry = CountryRegionLines.Country.getBetaCountry();
            if (betaCountry != null && betaCountry.getRegions() != null && !betaCountry.getRegions().isEmpty()) {
                displayItems.add(betaCountry);
            }
            displayItems.addAll(LineManager.getInstance().getCountries());
            countryAdapter.setNewData(displayItems);
        }
    }

    private void showRegionList(List<RegionList.Region> regions) {
        // Works on a copy, because arrangeRegions rewrites its list in place and the caller's list
        // must stay as it was.
        ArrayList<RegionList.Region> filteredRegions = new ArrayList<>(regions);
        int freeAutoSelectOffset = 0;

        // Search results are shown flat, without titles, so the offset stays 0.
        if (!searchActive) {
            freeAutoSelectOffset = arrangeRegions(filteredRegions);
        }

        RegionList.Region currentRegion = LineManager.getInstance().resolveSelectedRegion();
        regionAdapter.setRegions(filteredRegions, currentRegion, searchActive, null, freeAutoSelectOffset);
    }

    /**
     * userInfo is not used; this callback only ends the loading state started in connectToRegion
     * and then finishes with the region.
     */
    private void onRegionConnected(RegionList.Region region, UserInfo userInfo) throws Exception {
        stopLoading();
        finishWithRegion(region);
    }

    void showLoadError(ApiError error) throws Exception {
        stopLoading();
        ToastUtils.showAppMessage(error.getMessage());
    }

    private void onLineChosen(RegionList.Region region, LineInfo line) {
        if (region != null) {
            applyPreferredLine(region, line);
        }
    }

    private void onRegionItemClick(AdapterView<?> parent, View view, int position, long id) {
        int viewType = regionAdapter.getItemViewType(position);
        // Rows of view type 0 are ignored; only rows of other types are selected.
        if (viewType == 0) return;
        RegionList.Region region = regionAdapter.getItem(position);
        if (region != null) {
            selectRegion(region);
        }
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key only hides the keyboard and is consumed by returning true; filtering
        // already ran on each keystroke.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TooltipHelper.hideKeyboard(this, etSearch);
            return true;
        }
        return false;
    }

    /**
     * The countries argument is not read; refreshCountryList takes the countries from LineManager.
     */
    private void onRegionsLoaded(List<CountryRegionLines.Country> countries) throws Exception {
        stopLoading();
        refreshCountryList();
    }

    void showServiceFailure(ApiError error) throws Exception {
        stopLoading();
        ToastUtils.showText(this, getResources().getString(R.string.fail_to_service));
    }

    private void loadRegions() {
        LineManager.getInstance().fetchCountries()
                .as(RxLife.as(this))
                .subscribe(this::onRegionsLoaded, (OnError) this::showServiceFailure);
    }

    private void updateUpgradeIcon() {
        if (UserManager.getInstance().isPurchaseRequired()) {
            ivUpgrade.setVisibility(View.VISIBLE);
        } else {
            ivUpgrade.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every text change. An empty keyword restores the country list. Otherwise the keyword
     * is matched as a substring: "B" becomes "b" and matches every region whose index string
     * contains "b".
     */
    public void filterRegions(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            resetSearchState();
            return;
        }
        llSearch.setSelected(true);
        etSearch.setSelected(true);
        llClear.setVisibility(View.VISIBLE);
        String lowercaseKeyword = keyword.toLowerCase(Locale.ROOT);
        // 确保索引已按当前 LineManager 状态构建（版本号一致则跳过）
        buildSearchIndex();
        // When getRegions2 is empty the search box is still highlighted, but searchActive and the
        // visible list stay unchanged.
        if (!CollectionUtils.isEmpty(LineManager.getInstance().getRegions2())) {
            List<RegionList.Region> filteredRegions = new ArrayList<>();
            for (Map.Entry<RegionList.Region, String> entry : regionSearchIndex.entrySet()) {
                if (entry.getValue().contains(lowercaseKeyword)) {
                    filteredRegions.add(entry.getKey());
                }
            }
            searchActive = true;
            showRegionList(filteredRegions);
            listView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListener() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the text in code, runs the filter again.
                filterRegions(s.toString());
            }
        });

        etSearch.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));

        etSearch.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));

        tikActionBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is called only when tryShowExitAd() returns false.
                if (!tryShowExitAd()) {
                    finish();
                }
            }
        });
    }

    @Override
    protected boolean isDarkMode() {
        return AppUtils.isSvpnApp();
    }

    /**
     * Country objects belong to the LineManager singleton and outlive this activity, so they are
     * collapsed here to make the next opening start collapsed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!CollectionUtils.isEmpty(LineManager.getInstance().getCountries())) {
            for (CountryRegionLines.Country country : LineManager.getInstance().getCountries()) {
                country.setExpanded(false);
            }
        }
        PingManager.getInstance().cancelAll();
        PageRouter.dismissPopup(route);
    }

    @Override
    public void onFinish() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(ProfileRefreshEvent event) {
        // Rebinds every country row when a ProfileRefreshEvent arrives on the main thread.
        countryAdapter.notifyDataSetChanged();
    }

    @OnClick({R.id.iv_upgrade, R.id.ll_clear, R.id.tv_cancel})
    @SuppressLint("NonConstantResourceId")
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_clear:
                // Clearing the text resets the search through the text watcher; the cancel case
                // below also removes focus and hides the keyboard.
                etSearch.setText("");
                break;
            case R.id.tv_cancel:
                clearSearchInput();
                break;
            case R.id.iv_upgrade:
                AnalyticsLogger.getInstance().logEvent("goods_yearly_show");
                route = PageRouter.createPopup(this, "servers", 7, route);
                route.showAt(tikActionBar, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lines;
    }

    @Override
    protected void initViews() {
        // Must run before the adapters are set up, because listView is used below.
        listView = findViewById(R.id.list);

        if (UserManager.getInstance().isVip()) {
            ImageView helpView = tikActionBar.findViewById(R.id.iv_right);
            if (helpView != null) {
                helpView.setImageResource(R.drawable.menu_icon_help);
                helpView.setVisibility(View.VISIBLE);
                helpView.setOnClickListener(this::showHelp);
            }
        }

        // 初始化countryAdapter
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        boolean show = AppConfigManager.getInstance().isShowLines();
        // Starts with no data; it is filled by refreshCountryList, and a chosen line is handled by
        // onLineChosen.
        countryAdapter = new RegionLineAdapter(null, show, this::onLineChosen);
        recyclerView.setAdapter(countryAdapter);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Turns off the crossfade when items change, so changed rows redraw in place.
        itemAnimator.setSupportsChangeAnimations(false);

        // 初始化regionAdapter
        regionAdapter = new RegionAdapter();
        listView.setAdapter(regionAdapter);

        // 设置region listView的点击事件
        listView.setOnItemClickListener((parent, view, position, id) -> onRegionItemClick(parent, view, position, id));

        updateUpgradeIcon();
        // Renders at once when LineManager already holds regions; otherwise shows loading, which
        // onRegionsLoaded or showServiceFailure stops.
        if (LineManager.getInstance().hasRegions()) {
            refreshCountryList();
        } else {
            loading(R.string.loading, true);
            loadRegions();
        }
    }
}
