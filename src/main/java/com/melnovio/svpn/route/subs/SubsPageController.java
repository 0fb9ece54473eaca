/*
 * Hosts a subscription page inside a PageContainer. onCreateView reads the "style" argument,
 * resolves a page type from the cached goods view, creates a matching GoodsPage and returns its
 * view. onViewReady registers a delegating pay listener and EventBus, then starts a forced goods
 * load. The result reaches onGoodsLoaded, which binds goods to the page and may swap to another
 * page type if the loaded config asks for one. As the child page's PlanCallback, it holds the
 * resolved config and plan and forwards pay events to whichever page set itself as delegate. A
 * delayed task shows a loading indicator only if the load runs longer than the delay.
 */
package com.melnovio.svpn.route.subs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.host.HostPlaceholder;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.DelegatingPayListener;
import com.melnovio.common.pay.PayListener;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.svpn.R;
import com.melnovio.svpn.route.Page;
import com.melnovio.svpn.route.PageContainer;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 订阅页壳：负责 GoodsView 加载、根据 style 同步创建一个具体的 {@link GoodsPage}，并把内容插到容器。
 */
public class SubsPageController implements Page, Page.PlanCallback {

    public static final String TAG = "com.melnovio.svpn.route.subs.i";

    private final PageContainer container;
    /**
     * Filled from the "plan" argument bundle on first use by ensurePlanLoaded.
     */
    private final PurchasePlan planHolder = PurchasePlan.ofCurrentPlan();
    private volatile boolean planLoaded;

    /**
     * Registered with the pay service once in onViewReady. Child pages set themselves as its
     * delegate, and onDestroy clears the delegate to null.
     */
    private final DelegatingPayListener purchaseListenerHolder = new DelegatingPayListener();
    /**
     * Set in onCreateView from the cached goods view and again in onGoodsLoaded after a load.
     */
    private volatile GoodsView.ViewConfig viewConfig;
    /**
     * Stays null until the first successful load. Before that, pendingPage, created synchronously
     * in onCreateView, answers show, hide, plan and error calls.
     */
    private GoodsPage currentPage;
    private String pageType;
    /**
     * The view currently shown; switchPage replaces it when the page type changes.
     */
    private View pageView;
    private Disposable loadDisposable;
    private final int loadDelayMs;

    private WeakReference<Activity> activityRef;

    private GoodsPage pendingPage;
    private LoadingDelayTask delayTask;

    public SubsPageController(@NonNull PageContainer container) {
        this.container = container;
        // Container type 3 waits 2000 ms before showing the loading indicator; every other type
        // waits 500 ms.
        loadDelayMs = container.getContainerType() == 3 ? 2000 : 500;
    }

    @Override
    public void onClose() {
        // A retry starts only when three things hold: a view exists, no config has been resolved
        // yet, and no load is running (loadDisposable is null or disposed).
        if (pageView == null) {
            return;
        }
        if (getViewConfig() != null) {
            return;
        }
        if (loadDisposable == null || loadDisposable.isDisposed()) {
            // A non-forced load, unlike the forced one started from onViewReady.
            loadGoods(pageView, false);
        }
    }

    @NonNull
    @Override
    public PurchasePlan getPlan() {
        final GoodsPage page = currentOrPendingPage();
        // Before any page exists, the plan comes from the arguments.
        return page == null ? ensurePlanLoaded() : page.getPlan();
    }

    @Override
    public void onPlanSelected(PayListener listener) {
        // Passing null clears the delegate, as onDestroy does.
        purchaseListenerHolder.setDelegate(listener);
    }

    @Override
    public void onHide() {
        final GoodsPage page = currentOrPendingPage();
        if (null != page) {
            page.onHide();
        }
    }

    @Override
    public void onShow() {
        final GoodsPage page = currentOrPendingPage();
        if (null != page) {
            page.onShow();
        }
    }

    @Override
    public void onViewReady(@NonNull View view, @NonNull Bundle bundle) {
        pageView = view;
        final ComponentActivity activity = container.getComponentActivity();
        activityRef = new WeakReference<>(activity);
        // The listener holder is registered before loading, so purchase callbacks are routed to
        // the delegate from the start.
        SubsPayManager.getPayService().registerListener(activity, purchaseListenerHolder);
        registerEventBus();
        loadPageFor(view);
        // The pending page gets the view only after loading has started.
        final GoodsPage pendingState = pendingPage;
        if (pendingState != null) {
            pendingState.onViewReady(view, bundle);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @NonNull Bundle bundle) {
        // A missing "style" argument is treated as an empty string, which createPage rejects.
        String configId = bundle.getString("style");
        if (configId == null) {
            configId = "";
        }
        final GoodsView goodsView = GoodsPlanManager.getInstance().getGoodsView();
        //根据入参选项卡，获取在产品树中具体的配置项
        viewConfig = goodsView == null ? null : configForSlot(goodsView, configId);
        //页面样式
        final String pageStyle = viewConfig == null ? null : viewConfig.getPageStyleId();
        //确定页面的类型。
        pageType = resolvePageType(goodsView, configId, configId);
        final GoodsPage page = createPage(this.container, pageType, pageStyle);
        pendingPage = page;
        if (null == page) {
            // An empty or unknown type dismisses the container and returns a blank View.
            this.container.dismiss();
            return new View(layoutInflater.getContext());
        }
        return page.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroy() {
        // The page is destroyed first, then the load is disposed and EventBus dropped. The
        // delegate is cleared before the listener is passed to bindListener with the weakly held
        // activity, which may be null.
        final GoodsPage page = currentOrPendingPage();
        if (page != null) {
            page.onDestroy();
        }
        DisposableUtils.dispose(loadDisposable);
        unregisterEventBus();
        final Activity activity = activityRef != null ? activityRef.get() : null;
        onPlanSelected(null);
        SubsPayManager.getPayService().bindListener(activity, purchaseListenerHolder);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HostPlaceholder placeholder) {
        // Acts only while a load is in flight: that load is cancelled and restarted as forced.
        // With no active load, the event does nothing.
        if (pageView == null) {
            return;
        }
        final Disposable disposable = this.loadDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            loadGoods(pageView, true);
        }
    }

    /**
     * 根据页面类型创建页面。
     */
    @Nullable
    private GoodsPage createPage(PageContainer container, String type, String styleId) {
        // Returns null for an empty or unknown type. The discount types fall back to a default
        // style id when none is given.
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        switch (type) {
            case "init": {
                return new FirstSubscribePage(container, this);
            }
            case "init_no_trial": {
                return new FirstSubscribePage(container, this, false);
            }
            case "discount": {
                if (TextUtils.isEmpty(styleId)) {
                    styleId = "discount_view_general";
                }
                return new DiscountSubsFragment(container, this, styleId);
            }
            case "discount70": {
                if (TextUtils.isEmpty(styleId)) {
                    styleId = "discount_view_70off";
                }
                return new DiscountSubsFragment(container, this, styleId);
            }
            case "servers": {
                return new UpgradeFragment(container, this);
            }
            case "standard": {
                return new ShopFragment(container, this);
            }
        }
        return null;
    }

    private GoodsPage currentOrPendingPage() {
        return currentPage == null ? pendingPage : currentPage;
    }

    private void loadGoods(View view, boolean force) {
        // The completion handler disposes the subscription through this holder, which is filled
        // only after subscribe returns.
        final AtomicReference<Disposable> holder = new AtomicReference<>();
        resetLoading();
        if (view != null) {
            // Never waits less than 500 ms; for container type 3 the indicator appears after 2000
            // ms.
            scheduleLoading(view, Math.max(loadDelayMs, 500));
        }
        // The plan id comes from the current page's plan, or from the arguments before any page
        // exists.
        final int period = getPlan().planId;
        loadDisposable = GoodsPlanManager.getInstance()
                .loadGoodsViewFor(period, force)
                .compose(RxSchedulers.ioToMain())
                .doFinally(this::resetLoading)
                .as(RxLife.as(container.getLifecycleOwner()))
                .subscribe(this::onGoodsSuccess, (OnError) this::fetchGoodsFallback, () -> disposeQuietly(holder));
        holder.set(loadDisposable);
    }

    private static void disposeQuietly(AtomicReference<Disposable> disposableRef) throws Exception {
        DisposableUtils.dispose(disposableRef.getAndSet(null));
    }

    private void showLoading() {
        cancelLoadingDelay();
        container.showLoadingRes(R.string.loading, false);
    }

    private void resetLoading() {
        cancelLoadingDelay();
        container.stopLoading();
    }

    /**
     * The field is cleared before cancelling, so the same task is never cancelled twice through
     * it.
     */
    private void cancelLoadingDelay() {
        final LoadingDelayTask task = this.delayTask;
        if (null != task) {
            delayTask = null;
            task.cancel();
        }
    }

    private void scheduleLoading(View view, long delayMillis) {
        cancelLoadingDelay();
        final LoadingDelayTask task = new LoadingDelayTask();
        delayTask = task;
        task.schedule(view, delayMillis);
    }

    private void onGoodsSuccess(GoodsView goodsView) throws Exception {
        onGoodsLoaded(goodsView, null);
    }

    private void onGoodsLoaded(@Nullable GoodsView goodsView, ApiError error) {
        // A null view or one that reports failure shows the error on the current or pending page.
        // Success unregisters EventBus, so host events stop restarting the load.
        if (goodsView != null && goodsView.isSuccess()) {
            unregisterEventBus();
            final String configId = container.getArgs().getString("style");
            final GoodsView.ViewConfig config = configForSlot(goodsView, configId);
            viewConfig = config;
            GoodsPage page = currentPage;
            if (page == null) {
                String styleId = null;
                String type = null;
                if (config != null) {
                    styleId = config.getPageStyleId();
                    // An unknown style gives null; the type then falls back to pageType from
                    // onCreateView, then to the "style" argument.
                    type = pageTypeFromStyle(styleId, null);
                }
                if (TextUtils.isEmpty(type)) {
                    type = pageType;
                }
                page = switchPage(TextUtils.isEmpty(type) ? configId : type, styleId);
                currentPage = page;
            }
            if (page != null) {
                if (config == null) {
                    // A null error means no toast; the page only refreshes its text and fallback
                    // prices.
                    page.showError(null);
                } else {
                    page.bindGoods(goodsView, config);
                }
                return;
            }
        } else {
            final GoodsPage page = currentOrPendingPage();
            if (page != null) {
                page.showError(error);
            }
            return;
        }
    }

    private Page.GoodsPage switchPage(String newType, String styleId) {
        final View view = pageView;
        // Returns the existing current page. Otherwise the pending page is consumed here whether
        // or not it is reused.
        if (view == null || currentPage != null) {
            return currentPage;
        }
        final String previousType = this.pageType;
        GoodsPage page = pendingPage;
        pendingPage = null;
        pageType = newType;
        final Bundle bundle = container.getArgs();
        // With the same type, the pending page already inflated in onCreateView is reused.
        // Otherwise it is reloaded and replaced by a newly created page.
        final boolean changed = page == null || !TextUtils.equals(previousType, newType);
        if (!changed) {
            return page;
        }
        if (page != null) {
            page.reload();
        }
        page = createPage(container, newType, styleId);
        if (page == null) {
            // An unknown new type dismisses the container.
            container.dismiss();
            return null;
        }
        // Inflates into the old view's parent, then swaps the container content before calling
        // onViewReady on the new page.
        final View newView = page.onCreateView(LayoutInflater.from(view.getContext()), (ViewGroup) view.getParent(), bundle);
        pageView = newView;
        container.updateContentView(newView);
        page.onViewReady(newView, bundle);
        return page;
    }

    @Nullable
    @Override
    public GoodsView.ViewConfig getViewConfig() {
        return viewConfig;
    }

    @Nullable
    private static String pageTypeFromStyle(String styleId, String fallback) {
        if (TextUtils.isEmpty(styleId)) {
            return fallback;
        }
        switch (styleId) {
            case "init_view": {
                return "init";
            }
            case "init_view_notrial": {
                return "init_no_trial";
            }
            case "servers_view": {
                return "servers";
            }
            case "standard_view": {
                return "standard";
            }
            case "discount_view_70off":
            case "discount_view_general": {
                return "discount";
            }
        }
        return fallback;
    }

    @Nullable
    private static GoodsView.ViewConfig configForSlot(@NonNull GoodsView goodsView, String configId) {
        // For example, "init" and "init_no_trial" both read slot "initView1". An unknown type
        // passes a null slot id to getConfigBySlotId.
        final String slotId = pageTypeToSlot(configId);
        return goodsView.getConfigBySlotId(slotId);
    }

    @Nullable
    private static String pageTypeToSlot(String pageType) {
        if (TextUtils.isEmpty(pageType)) {
            return null;
        }
        switch (pageType) {
            case "init":
            case "init_no_trial":
                return "initView1";
            case "servers": {
                return "linesView";
            }
            case "discount":
            case "discount70": {
                return "discountView";
            }
            case "standard": {
                return "standard";
            }
        }
        return null;
    }

    private String resolvePageType(@Nullable GoodsView goodsView, String configId, String fallback) {
        // Without a cached goods view or a config for the slot, the fallback is returned
        // unchanged.
        if (goodsView == null) {
            return fallback;
        }
        final GoodsView.ViewConfig config = configForSlot(goodsView, configId);
        if (config != null) {
            final String styleId = config.getPageStyleId();
            return pageTypeFromStyle(styleId, fallback);
        }
        return fallback;
    }

    private void loadPageFor(View view) {
        loadGoods(view, true);
    }

    void fetchGoodsFallback(ApiError apiError) throws Exception {
        // Prefers the cached goods view, else a built fallback view. The original error is passed
        // along, so it is shown if the fallback also reports failure.
        GoodsView fallbackView = GoodsPlanManager.getInstance().getGoodsView();
        if (null == fallbackView) {
            fallbackView = GoodsPlanManager.getInstance().buildFallbackView();
        }
        onGoodsLoaded(fallbackView, apiError);
    }

    @NonNull
    private PurchasePlan ensurePlanLoaded() {
        // Reads the arguments once; later calls return the same holder.
        if (!planLoaded) {
            final Bundle bundle = container.getArgs();
            final Bundle planBundle = bundle.getBundle("plan");
            planHolder.readBundle(planBundle);
            planLoaded = true;
        }
        return planHolder;
    }

    private void registerEventBus() {
        try {
            // EventBus throws when a subscriber registers twice, so registration is checked first.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * A one-shot task: once cancelled or run, it cannot be scheduled again. run cancels itself
     * first, and showLoading then clears the controller's reference through cancelLoadingDelay.
     */
    private class LoadingDelayTask implements Runnable {
        private View attachedView;
        /**
         * Volatile, so a cancel seen by one thread stops a run on another.
         */
        private volatile boolean active = true;

        public void schedule(View view, long delay) {
            if (!active) {
                return;
            }
            attachedView = view;
            view.postDelayed(this, delay);
        }

        public void cancel() {
            active = false;
            View view = attachedView;
            attachedView = null;
            if (view != null) {
                view.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            if (!active) {
                return;
            }
            cancel();
            showLoading();
        }
    }
}
