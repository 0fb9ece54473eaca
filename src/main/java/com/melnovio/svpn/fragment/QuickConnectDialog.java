/*
 * Shows a bottom sheet that lists connectable regions, grouped into a default list plus optional
 * stream and game categories. A tapped row goes either to StreamWebActivity or to the host's
 * RegionSelectListener. The static entry points dismiss any earlier instance found under the
 * class-name tag before showing a new one. When the view is created, an Rx chain built from
 * LineManager resolves the region list, groups it and hands it to RegionAdapter2, which flattens
 * the groups into header and region rows. QuickConnectHolder publishes the ad banner's measured
 * height through LiveData, and a footer Space in the list follows it. A servers popup opened for
 * an unavailable region is kept in serverRoute and dismissed with the view.
 */
package com.melnovio.svpn.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.SiteRegion;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;
import com.melnovio.svpn.activity.StreamWebActivity;
import com.melnovio.svpn.route.PageRouter;
import com.melnovio.svpn.route.PopupHost;
import com.melnovio.svpn.view.BaseBanner;

import com.melnovio.common.api.error.ApiError;

import com.rxjava.rxlife.RxLife;
import com.tordevio.core.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import listeners.RegionSelectListener;

/**
 * Fast connect dialog
 */
public class QuickConnectDialog extends BottomSheetDialogFragment {

    /**
     * View references and the banner-height LiveData for the current view; replaced in each
     * onCreateView and read by the click, layout and route handlers afterwards.
     */
    private QuickConnectHolder binding;
    /**
     * Guards the new-user show report so it fires at most once for this dialog instance, even if
     * the show listener runs again.
     */
    private final AtomicBoolean tiktokReported = new AtomicBoolean(false);

    /**
     * Popup shown for an unavailable region; null until the first such tap, passed back into
     * PageRouter.createPopup on later taps and dismissed in onDestroyView.
     */
    private PopupHost serverRoute;

    /**
     * A destroyed or finishing activity gets a toast instead of a fragment transaction.
     */
    public static void showInActivity(FragmentActivity activity) {
        if (activity.isDestroyed() || activity.isFinishing()) {
            ToastUtils.showAppMessage("Invalid state");
            return;
        }
        showInFragmentManager(activity.getSupportFragmentManager(), android.R.id.content);
    }

    /**
     * Replace previous dialog if exist
     */
    public static void showInFragmentManager(FragmentManager fragmentManager, @IdRes int containerId) {
        // After the state is saved a show() commit would throw, so the call is refused with a
        // toast.
        if (fragmentManager.isStateSaved()) {
            ToastUtils.showAppMessage("Invalid state");
            return;
        }
        // The class name is the only tag used, so this lookup finds the dialog shown by an earlier
        // call.
        String tag = QuickConnectDialog.class.getName();
        final Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // Failures while dismissing the old instance are only printed, so the new one is still
        // shown.
        if (fragment instanceof QuickConnectDialog) {
            try {
                ((QuickConnectDialog) fragment).dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Show errors are printed and swallowed; the caller gets no result either way.
        QuickConnectDialog dialog = new QuickConnectDialog();
        try {
            dialog.show(fragmentManager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Tapping outside the sheet or pressing back closes the dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        setupDialogAnimations(dialog);
        return dialog;
    }

    private void setupDialogAnimations(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // enter animation from style, exit animation is set once shown
        window.setWindowAnimations(R.style.BottomSheetEnterAnimation);
        dialog.setOnShowListener(di -> this.onDialogShow(window, di));
    }

    private void onDialogShow(Window window, DialogInterface dialogInterface) {
        // set exit animation in style
        window.setWindowAnimations(R.style.BottomSheetExitAnimation);
        if (UserManager.isNewUser() && tiktokReported.compareAndSet(false, true)) {
            // only report once per dialog instance
            ReportManager.getInstance().getHomePageListener()
                    .onShowTiktokListPageForNewUser();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = QuickConnectHolder.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Dismisses the servers popup before the views it was anchored to (spaceTop) are torn
        // down.
        PageRouter.dismissPopup(serverRoute);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);

        // The sheet container is looked up by the material library's design_bottom_sheet id; when
        // absent, the default sheet look and behaviour are left as they are.
        FrameLayout bottomSheet = dialog.findViewById(com.melnovio.svpn.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            // override bottom behavior configs
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            // The sheet opens fully expanded, has no collapsed state or peek, and cannot be
            // dragged, so it closes only through outside taps, back, the arrow or a selection.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            behavior.setHideable(true);
            behavior.setPeekHeight(0);
            behavior.setDraggable(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = view.getContext();

        // footer space that follows the ad view's measured height
        final Space space = new Space(context);
        binding.dialogContentRoot.setOnClickListener(this::onCancelClick);
        binding.upArrow.setOnClickListener(this::onCloseClick);
        // The upgrade banner is visible only when the user must purchase; a tap logs an analytics
        // event and opens PageRouter's container page.
        binding.adSpeedupView.setVisibility(UserManager.getInstance().isPurchaseRequired() ? View.VISIBLE : View.GONE);
        binding.adSpeedupView.setOnClickListener(this::onUpgradeClick);
        // Observed with the view lifecycle, so heights posted after onDestroyView no longer touch
        // the footer Space.
        binding.measuredHeightSubject.observe(getViewLifecycleOwner(), height -> updateSpaceHeight(space, height));

        // create main adapter
        final RegionAdapter2 adapter = new RegionAdapter2();
        binding.directServers.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        binding.directServers.setAdapter(adapter);
        // The handler receives the adapter itself so it can read the flattened RegionItem list by
        // position.
        adapter.setOnItemClickListener((quickAdapter, v, position) -> this.onRegionItemClick(adapter, quickAdapter, v, position));
        // The footer is added before any data arrives and stays below all rows after
        // setRegionGroups replaces the data.
        adapter.addFooterView(space);

        // load regions data flow
        createRegionSource()
                .compose(RxSchedulers.ioToMain())
                .doOnSubscribe(disposable -> this.showLoading(adapter, disposable))
                .doFinally(() -> this.showEmpty(adapter))
                .as(RxLife.as(this))
                .subscribe(adapter::setRegionGroups, new ToastErrorObserver());

        ReportManager.reportEvent("sms_page_show");
    }

    private void onCancelClick(View v) {
        // cancel shown dialog
        dismiss();
    }

    /**
     * Unlike the content-root tap, which uses dismiss(), the arrow allows state loss, so it still
     * closes the dialog after the state is saved.
     */
    private void onCloseClick(View v) {
        dismissAllowingStateLoss();
    }

    private void onUpgradeClick(View v) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();
        analyticsLogger.logEvent("Home_bottom_server_upgrade");
        PageRouter.launchContainerFromFragment(getActivity(), "standard", 8);
    }

    /**
     * Keeps the footer at the end of the list at least as tall as the banner, reading the height
     * from the view each time a value is posted.
     */
    private void updateSpaceHeight(Space space, Integer height) {
        space.setMinimumHeight(binding.adSpeedupView.getMeasuredHeight());
    }

    private void onRegionItemClick(RegionAdapter2 adapter, BaseQuickAdapter<?, ?> quickAdapter, View v, int position) {
        // Positions index the adapter's data list; header rows (type 0) are ignored so only region
        // rows react.
        RegionItem item = (RegionItem) adapter.getData().get(position);
        if (item.getItemType() != RegionAdapter2.REGION_TYPE) return;
        SiteRegion siteRegion = item.getData();
        ReportManager.reportEntrancePayload("sms_icon_click", "server_dialog", siteRegion.getRegionDisplayName());
        // extra holds the boxed categoryId of the row's group, so this matches only rows of the
        // default group (id 1); those open StreamWebActivity, while stream (3) and game (4) rows
        // go to openServerRoute.
        if (item.getExtra().equals(RegionAdapter2.REGION_TYPE)) {
            openStreamWeb(siteRegion);
            return;
        }
        openServerRoute(siteRegion);
    }

    /**
     * Emits one list of groups: it first takes cached or freshly fetched regions, then resolves
     * the list from getItems(), loading it when empty, and finally groups it with the country
     * categories. Nothing runs until subscription.
     */
    private static Observable<List<RegionGroup>> createRegionSource() {
        return Observable.just(LineManager.getInstance().hasRegions())
                .flatMap(QuickConnectDialog::fetchRegionsByMode)
                .flatMap(QuickConnectDialog::fetchRegionsFallback)
                .map(QuickConnectDialog::buildRegionGroups);
    }

    /**
     * With cached regions (true) a copy of getRegions2() is emitted at once; otherwise countries
     * are fetched first and the copy is taken once they arrive.
     */
    private static ObservableSource<List<SiteRegion>> fetchRegionsByMode(Boolean b) throws Exception {
        if (b) {
            return Observable.just(new ArrayList<SiteRegion>(LineManager.getInstance().getRegions2()));
        }
        // fetch countries and then regions
        return LineManager.getInstance()
                .fetchCountries()
                .map(QuickConnectDialog::fetchRegionList);
    }

    /**
     * The list emitted here comes from getItems(); when that is null or empty, loadItems()
     * supplies it instead.
     */
    private static ObservableSource<List<SiteRegion>> fetchRegionsFallback(List<SiteRegion> regions) throws Exception {
        regions = LineManager.getInstance().getItems();
        if (regions == null || regions.isEmpty()) {
            return LineManager.getInstance().loadItems();
        }
        return Observable.just(regions);
    }

    private static List<SiteRegion> fetchRegionList(List<CountryRegionLines.Country> countries) throws Exception {
        return new ArrayList<>(LineManager.getInstance().getRegions2());
    }

    /**
     * Builds at most three groups keyed by category id; a later country of the same category
     * replaces the earlier group. Example: countries with categories 3, 4, 3 give a stream group
     * from the third country and a game group from the second, returned as default, stream, game.
     */
    private static List<RegionGroup> buildRegionGroups(List<SiteRegion> defaultRegions) throws Exception {
        Map<Integer, RegionGroup> regionGroupMap = new LinkedHashMap<>();
        {
            RegionGroup group = new RegionGroup();
            group.categoryName = "";
            group.categoryId = RegionAdapter2.REGION_TYPE;
            group.regions = new ArrayList<>(defaultRegions);
            regionGroupMap.put(group.categoryId, group);
        }

        // Null entries and countries of any other category id are skipped.
        List<CountryRegionLines.Country> countries = LineManager.getInstance().getCountries();
        for (CountryRegionLines.Country country : countries) {
            if (country == null) continue;
            if (country.getCategoryID() == RegionAdapter2.CATEGORY_STREAM) {
                RegionGroup group = new RegionGroup();
                group.categoryName = "Stream Online";
                group.categoryId = RegionAdapter2.CATEGORY_STREAM;
                group.regions = new ArrayList<>(country.getRegions());
                regionGroupMap.put(group.categoryId, group);
                continue;
            }
            if (country.getCategoryID() == RegionAdapter2.CATEGORY_GAME) {
                RegionGroup group = new RegionGroup();
                group.categoryName = "Online Game Accelerator";
                group.categoryId = RegionAdapter2.CATEGORY_GAME;
                group.regions = new ArrayList<>(country.getRegions());
                regionGroupMap.put(group.categoryId, group);
            }
        }
        List<RegionGroup> regionGroups = new ArrayList<>();
        // Fixed output order: default group, then stream, then game; categories that had no
        // country are left out.
        for (int i : new int[]{RegionAdapter2.REGION_TYPE, RegionAdapter2.CATEGORY_STREAM, RegionAdapter2.CATEGORY_GAME}) {
            RegionGroup regionGroup = regionGroupMap.get(i);
            if (regionGroup != null) {
                regionGroups.add(regionGroup);
            }
        }
        return regionGroups;
    }

    /**
     * Runs at subscription, so the loading layout is the empty view while the list has no rows.
     */
    private void showLoading(RegionAdapter2 adapter, Disposable disposable) throws Exception {
        adapter.setEmptyView(R.layout.empty_view_loading, binding.directServers);
    }

    /**
     * doFinally runs on completion, error or disposal, so afterwards a list with no rows shows the
     * empty layout instead of the loading one.
     */
    private void showEmpty(RegionAdapter2 adapter) throws Exception {
        adapter.setEmptyView(R.layout.empty_view_empty, binding.directServers);
    }

    /**
     * Called by ToastErrorObserver with the failure from the region load.
     */
    public static void handleError(ApiError error) {
        showErrorMessage(error);
    }

    private static void showErrorMessage(ApiError apiError) {
        ToastUtils.showAppMessage(apiError.getErrorMessage());
    }

    private void openStreamWeb(SiteRegion siteRegion) {
        FragmentActivity activity = getActivity();
        RegionList.Region region = siteRegion.getRegionData();
        String iconUrl = siteRegion.getSiteUrl();
        String siteName = siteRegion.getRegionDisplayName();
        // iconUrl is read from getSiteUrl(); when it is empty nothing opens and a toast is shown.
        if (TextUtils.isEmpty(iconUrl)) {
            ToastUtils.showAppMessage("data may incorrect");
            return;
        }
        try {
            // A host that already is StreamWebActivity reloads in place and the dialog closes;
            // otherwise a new StreamWebActivity is started from the activity, or from this
            // fragment when there is no activity, and the dialog stays open.
            if (activity instanceof StreamWebActivity) {
                ((StreamWebActivity) activity).reloadWithRegion(region, siteName, iconUrl);
                dismissAllowingStateLoss();
            } else if (activity != null) {
                StreamWebActivity.start(activity, region, siteName, iconUrl);
            } else {
                StreamWebActivity.startFromFragment(this, region, siteName, iconUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openServerRoute(SiteRegion siteRegion) {
        FragmentActivity activity = getActivity();
        // Selections are delivered only to a host activity that implements RegionSelectListener.
        if (!(activity instanceof RegionSelectListener)) {
            ToastUtils.showAppMessage("No handler");
            return;
        }
        RegionList.Region region = siteRegion.getRegionData();
        // Available regions go to the host and close the dialog; others open the servers popup
        // anchored at spaceTop, passing the previous popup object into createPopup.
        if (LineManager.getInstance().isRegionAvailable(region)) {
            RegionSelectListener listener = (RegionSelectListener) activity;
            listener.onRegionSelected(region);
            dismissAllowingStateLoss();
        } else {
            serverRoute = PageRouter.createPopup(activity, "servers", 6, serverRoute);
            serverRoute.showAt(binding.spaceTop, null);
        }
    }

    // Region model
    private static class RegionGroup {
        /**
         * Rows of this group; null or empty groups produce no rows at all.
         */
        public List<SiteRegion> regions;
        /**
         * Header text; empty for the default group, which never gets a header row.
         */
        public String categoryName;
        /**
         * One of REGION_TYPE, CATEGORY_STREAM or CATEGORY_GAME; decides whether a header is added
         * and is copied into each region row's extra.
         */
        public int categoryId;
    }

    /**
     * One adapter row: itemType picks the layout (0 header, 1 region) and data holds a RegionGroup
     * or a SiteRegion to match.
     */
    private static class RegionItem implements MultiItemEntity {

        private final int itemType;
        private final Object data;
        /**
         * Category id of the row's group for region rows; header rows use the two-argument
         * constructor and leave it null.
         */
        private Object extra;

        public RegionItem(int itemType, Object data) {
            this.itemType = itemType;
            this.data = data;
        }

        /**
         * Unchecked cast to whatever type the caller assigns; a mismatch with itemType shows up as
         * a ClassCastException at that assignment.
         */
        public <T> T getData() {
            return (T) data;
        }

        public RegionItem(int itemType, Object data, Object extra) {
            this.itemType = itemType;
            this.data = data;
            this.extra = extra;
        }

        public Object getExtra() {
            return extra;
        }

        @Override
        public int getItemType() {
            return itemType;
        }
    }

    // popup dialog Holder view
    private static class QuickConnectHolder extends BaseBanner {

        public final View dialogContentRoot;
        public final View spaceTop;
        public final View upArrow;
        public final ImageView adSpeedupView;
        public final RecyclerView directServers;
        /**
         * Banner height in pixels, starting at 0; postValue lets the layout callbacks publish it
         * and the dialog observe it.
         */
        public final MutableLiveData<Integer> measuredHeightSubject = new MutableLiveData<>(0);

        public static QuickConnectHolder inflate(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
            return new QuickConnectHolder(inflater.inflate(R.layout.fragment_quick_connect, container, attachToRoot));
        }

        public QuickConnectHolder(View view) {
            super(view);
            dialogContentRoot = findView(R.id.dialog_content_root);
            spaceTop = findView(R.id.space_top);
            upArrow = findView(R.id.iv_up);
            adSpeedupView = (ImageView) findView(R.id.iv_ad_speedup);
            directServers = (RecyclerView) findView(R.id.direct_servers);
            ImageLoader.loadResource(adSpeedupView, R.mipmap.content_ad_quick_connect);
            // Every layout change republishes the height, so later resizes of the banner also
            // reach the footer.
            adSpeedupView.addOnLayoutChangeListener(this::onAdLayoutChanged);
            // One-shot listener that removes itself on the first global layout after publishing
            // the first measured height.
            adSpeedupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adSpeedupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    measuredHeightSubject.postValue(adSpeedupView.getMeasuredHeight());
                }
            });
        }

        private void onAdLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            measuredHeightSubject.postValue(adSpeedupView.getMeasuredHeight());
        }
    }

    /**
     * Flattens RegionGroups into header and region rows and binds each row by its item type.
     */
    private static class RegionAdapter2 extends BaseMultiItemQuickAdapter<RegionItem, BaseViewHolder> {

        public static final int REGION_TYPE = 1;

        public static final int CATEGORY_STREAM = 3;
        public static final int CATEGORY_GAME = 4;

        /**
         * Headers use type 0 and region rows type 1, the same value as REGION_TYPE, which
         * onRegionItemClick relies on to tell rows apart.
         */
        private final int categoryItemType = REGION_TYPE - 1;
        private final int regionItemType = REGION_TYPE;

        public RegionAdapter2() {
            super(new ArrayList<>());
            addItemType(categoryItemType, R.layout.item_region_quick_category);
            addItemType(regionItemType, R.layout.item_region_quick_item);
        }

        /**
         * The icon falls back from the site icon to the region icon, and the name from the site
         * display name to the region's own; free regions get green text with the free background,
         * others pink text with the VIP background.
         */
        @Override
        protected void convert(BaseViewHolder helper, RegionItem item) {
            if (item.getItemType() == categoryItemType) {
                RegionGroup group = item.getData();
                helper.setText(R.id.tv_category_text, group.categoryName);
            } else if (item.getItemType() == regionItemType) {
                SiteRegion siteRegion = item.getData();
                RegionList.Region region = siteRegion.getRegionData();
                final boolean isFree = region.isFree;
                String iconUrl = siteRegion.getSiteIcon();
                if (TextUtils.isEmpty(iconUrl)) {
                    iconUrl = region.icon;
                }
                String siteName = siteRegion.getRegionDisplayName();
                helper.setText(R.id.tv_server_name, TextUtils.isEmpty(siteName) ? region.getRegionDisplayName() : siteName);
                final TextView tvServerType = (TextView) helper.getView(R.id.tv_server_type);
                tvServerType.setTextColor(isFree ? 0xFF0DDE96 : 0xFFF2709C);
                tvServerType.setBackgroundResource(isFree ? R.drawable.bg_region_type_free : R.drawable.bg_region_type_vip);
                tvServerType.setText(isFree ? R.string.server_type_free : R.string.server_type_vip);
                final ImageView ivServerIcon = (ImageView) helper.getView(R.id.iv_server_icon);
                ImageLoader.loadUrl(ivServerIcon, iconUrl);
            }
        }

        /**
         * Example: a default group with two regions and a stream group with one give four rows:
         * two region rows, a "Stream Online" header, then one region row. A null list clears the
         * rows.
         */
        public void setRegionGroups(List<RegionGroup> regionGroups) {
            List<RegionItem> regionItems = new ArrayList<>();
            if (regionGroups == null) {
                setNewData(regionItems);
                return;
            }
            for (final RegionGroup regionGroup : regionGroups) {
                if (regionGroup == null || regionGroup.regions == null || regionGroup.regions.isEmpty()) {
                    continue;
                }
                // The default group's regions are listed without a header.
                if (REGION_TYPE != regionGroup.categoryId) {
                    regionItems.add(new RegionItem(categoryItemType, regionGroup));
                }
                for (SiteRegion siteRegion : regionGroup.regions) {
                    regionItems.add(new RegionItem(regionItemType, siteRegion, regionGroup.categoryId));
                }
            }
            setNewData(regionItems);
        }
    }
}
