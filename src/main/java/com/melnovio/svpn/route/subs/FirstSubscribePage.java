/*
 * Shows a first-time subscription screen with a background image, yearly and monthly prices, and
 * one button that starts a yearly purchase. Prices are first set from app-config fallback values.
 * They are replaced by the cached year goods price once the view is ready, and again by store
 * product prices when products load. The hosting controller, passed in as shell, delivers goods
 * through bindGoods or failures through showError. Both re-register this page as the purchase
 * listener and refresh the button text and agreement for the trial flag. The view holder lives in
 * binding from onViewReady2 until reload clears it, and reload also drops the EventBus
 * registration.
 */
package com.melnovio.svpn.route.subs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tordevio.core.util.ActivityUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.PriceFormatter;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.IPurchase;
import com.melnovio.common.pay.PayListenerKt;
import com.melnovio.common.pay.Product;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserInfoEvent;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.R;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.activity.PayStatusActivity;
import com.melnovio.svpn.helper.PaymentCallback;
import com.melnovio.svpn.helper.ServiceNoticeHelper;
import com.melnovio.svpn.route.Page;
import com.melnovio.svpn.route.PageContainer;
import com.melnovio.svpn.view.AgreementTextBuilder;
import com.melnovio.svpn.view.BaseBanner;

import java.math.BigDecimal;
import java.util.List;

import com.melnovio.common.api.error.ApiError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首次订阅 GoodsPage：背景图 + 年/月价 + 试用展示，关闭按钮关闭页面。
 * 共两种实例：默认带试用；通过 {@link #FirstSubscribePage(PageContainer, com.melnovio.svpn.route.Page.PlanCallback, boolean)}
 * 切到无试用版（隐藏试用 tips，按钮文案从"免费试用开通高级版"变"开通高级版"，协议文案改为订阅协议）。
 */
public class FirstSubscribePage extends BaseSubscriptionFragment implements PaymentCallback {

    public static final String TAG = "com.melnovio.svpn.route.subs.m";

    /**
     * Chooses trial or direct-purchase copy once goods are bound or an error is shown; it also
     * fixes trialDays in the constructor.
     */
    private final boolean trialMode;
    /**
     * Set in onViewReady2 and cleared in reload. refreshButtonText checks it for null, but
     * setPriceTexts and onProductsLoaded use it directly, so price updates must only happen
     * between those two calls.
     */
    private FirstSubscribeViewHolder binding;

    /**
     * 默认入口：带免费试用。
     */
    public FirstSubscribePage(@NonNull PageContainer container, Page.PlanCallback dialog) {
        // Passes trialMode true, so trialDays becomes 1.
        this(container, dialog, true);
    }

    /**
     * Field initializers run right after the BaseBanner constructor returns, so every view is
     * looked up once, when the holder is built.
     */
    private static class FirstSubscribeViewHolder extends BaseBanner {

        public final ImageView ivBackground = findView(R.id.iv_bg);
        public final TextView agreementText = findView(R.id.trial_agreement_detail);
        public final View closeButton = findView(R.id.iv_close);
        public final View loadingRoot = findView(R.id.loading_root);
        public final View subscribeGroup = findView(R.id.group_subscribe);
        public final TextView freeTrialButton = findView(R.id.tv_free_trial);
        public final TextView yearPriceText = findView(R.id.tv_per_year_price);
        public final TextView monthPriceText = findView(R.id.tv_per_month_price);
        public final TextView trialTipsText = findView(R.id.tv_free_trial_price_tips);
        public final TextView renewTipsText = findView(R.id.trail_renew_tips);

        /**
         * Zeroes the close button's top margin first, so it sits flush until the first insets
         * arrive and the listener pushes it below the status bar.
         */
        public static View inflate(LayoutInflater inflater, ViewGroup container, boolean attach) {
            View view = inflater.inflate(R.layout.fragment_startup_subscribe, container, attach);
            View closeView = view.findViewById(R.id.iv_close);
            view.setFitsSystemWindows(true);
            TopInsetsListener listener = new TopInsetsListener(closeView);
            listener.setTopMargin(closeView, 0);
            ViewCompat.setOnApplyWindowInsetsListener(view, listener);
            return view;
        }

        public FirstSubscribeViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Sets the target's top margin to the top system window inset, so a 24px inset gives a 24px
     * margin. Views whose params are not MarginLayoutParams are left untouched.
     */
    private static class TopInsetsListener implements OnApplyWindowInsetsListener {
        private final View target;

        @NonNull
        @Override
        public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
            setTopMargin(target, insets.getSystemWindowInsetTop());
            // Returns the insets with the system window part marked consumed, so the top inset is
            // handled only through the margin set above.
            return insets.consumeSystemWindowInsets();
        }

        public void setTopMargin(View view, int margin) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = margin;
                // The margin is changed in place, so setLayoutParams is needed to request a new
                // layout with it.
                view.setLayoutParams(params);
            }
        }

        private TopInsetsListener(View view) {
            this.target = view;
        }
    }

    @Override
    protected boolean shouldReportOnResume() {
        return true;
    }

    @NonNull
    @Override
    protected View inflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @NonNull Bundle bundle) {
        return FirstSubscribeViewHolder.inflate(inflater, container, false);
    }

    @Override
    protected void onViewReady2(@NonNull View view, @NonNull Bundle bundle) {
        final FirstSubscribeViewHolder binding = new FirstSubscribeViewHolder(view);
        this.binding = binding;
        // Hides the loading overlay; the button reads "loading" until goods are bound or an error
        // is shown.
        binding.loadingRoot.setVisibility(View.GONE);
        ImageLoader.loadResource(binding.ivBackground, R.mipmap.bg_startup_subscribe);
        binding.closeButton.setOnClickListener(this::onCloseClicked);
        binding.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        binding.freeTrialButton.setText(R.string.loading);
        // Always starts with hidden tips and the subscription agreement. Trial copy appears only
        // when refreshButtonText runs from bindGoods or showError.
        bindAgreement(binding, false);
        // Giving the group a click listener makes it consume taps, so only the button starts a
        // purchase.
        binding.subscribeGroup.setOnClickListener(FirstSubscribePage::ignoreClick);
        binding.freeTrialButton.setOnClickListener(this::onSubscribeClicked);
        // Fallback prices show first and are overwritten if the config is already cached. If that
        // config has no year goods, showPriceFrom writes "--" for both prices.
        showFallbackPrices();
        final GoodsView.ViewConfig config = shell.getViewConfig();
        if (null != config) {
            showYearPrice(config);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // The extra report is sent only for new users.
        if (UserManager.isNewUser()) {
            ReportManager.getInstance().getHomePageListener().onShowSubscribePageForNewUser();
        }
    }

    @Override
    public void bindGoods(@NonNull GoodsView goodsView, @NonNull GoodsView.ViewConfig viewConfig) {
        // Makes this page the delegate for purchase callbacks before the activity check, so the
        // delegate is set even when the activity is gone.
        shell.onPlanSelected(this);
        final ComponentActivity activity = container.getActivity();
        if (activity == null) {
            return;
        }
        final GoodsInfo yearGood = viewConfig.getYearGood();
        refreshButtonText();
        showPriceFrom(yearGood);
        // The pay service's launchPurchase is called with the year goods as soon as goods are
        // bound, separately from the purchase started by the subscribe button.
        SubsPayManager.getPayService().launchPurchase(activity, yearGood);
        try {
            // bindGoods can run more than once, and EventBus throws when a subscriber registers
            // twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Replays the current user state at once, so a user who is already VIP at entrance 1 is
        // dismissed without waiting for an event.
        onEvent(new UserInfoEvent(UserManager.getInstance().getUserInfoOrEmpty()));
    }

    @Override
    public void onProductsLoaded(List<Product> products) {
        // A null or empty list is ignored and keeps the prices already shown.
        if (CollectionUtils.isEmpty(products)) {
            return;
        }
        final Context context = BaseApp.getAppContext2();
        final GoodsView.ViewConfig viewConfig = shell.getViewConfig();
        if (viewConfig == null) {
            return;
        }
        final GoodsInfo goodsInfo = viewConfig.getYearGood();
        // A null price info leaves all texts unchanged.
        final GoodsPlanManager.PriceInfo priceInfo = GoodsPlanManager.getInstance().createPriceInfo(products, goodsInfo, null);
        if (priceInfo != null) {
            // If originalPrice is A and yearlyPrice is B, the year text becomes "A B" followed by
            // the per_year string.
            final String priceTips = priceInfo.originalPrice + " " + priceInfo.yearlyPrice;
            final FirstSubscribeViewHolder binding = this.binding;
            final String trailTips1 = priceTips + context.getString(R.string.per_year);
            binding.yearPriceText.setText(trailTips1);
            // The day count is passed as the literal "7".
            final String trailTips = context.getString(R.string.tips_free_trial_m_day_then_n_per_year, "7", priceTips);
            binding.trialTipsText.setText(trailTips);
            final String monthTips = priceInfo.originalPrice + " " + priceInfo.yearlyPerMonth + context.getString(R.string.mo);
            binding.monthPriceText.setText(monthTips);
        }
    }

    /**
     * Does nothing once reload has cleared binding.
     */
    private void refreshButtonText() {
        final FirstSubscribeViewHolder binding = this.binding;
        if (null == binding) {
            return;
        }
        binding.freeTrialButton.setText(trialMode ? R.string.btn_free_trial_premium : R.string.btn_action_get_premium);
        bindAgreement(binding, trialMode);
    }

    @Override
    public void onPurchaseSucceeded(IPurchase iPayment) {
        if (iPayment != null) {
            AnalyticsLogger.getInstance().logEvent("First_sub_success");
            final ComponentActivity activity = container.getActivity();
            if (activity == null) {
                return;
            }
            dismissPage();
            PayStatusActivity.startPayStatus(activity, entrance, trialDays, plan, iPayment);
        }
    }

    @Override
    protected int getPageType() {
        // Returns 1 for the trial variant and 7 for the direct-purchase variant.
        return trialDays;
    }

    @Override
    public void showError(ApiError apiError) {
        // Re-registers as the purchase delegate. A toast appears only for a non-null error; the
        // controller passes null when the slot has no config.
        shell.onPlanSelected(this);
        if (apiError != null) {
            ToastUtils.showText(container.requireContext(), apiError.getMessage());
        }
        refreshButtonText();
        showFallbackPrices();
    }

    @Override
    public void onDestroy() {
        // Teardown is just reload: the view holder is dropped and EventBus is unregistered.
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserInfoEvent event) {
        // Only entrance 1 closes the page when the user is VIP; the event is delivered on the main
        // thread.
        if (entrance == 1 && UserManager.getInstance().isVip()) {
            dismissPage();
        }
    }

    public FirstSubscribePage(@NonNull PageContainer container, Page.PlanCallback shell, boolean trialMode) {
        this.container = container;
        this.shell = shell;
        this.trialMode = trialMode;
        // The trial variant gets 1 and the direct-purchase variant gets 7. The value goes to
        // purchases and to the pay status screen, and it is returned as the page type.
        this.trialDays = trialMode ? 1 : 7;
    }

    private final int trialDays;

    private final PageContainer container;

    private final Page.PlanCallback shell;

    @Override
    protected PageContainer getHost() {
        return container;
    }

    // 空点击，仅消费点击事件
    private static void ignoreClick(View view) {
    }

    @Override
    public void onConnected() {
        // Connection and service notices are shown by ServiceNoticeHelper, with this page as host.
        ServiceNoticeHelper.dismissNotice(this);
    }

    @Override
    public void onServiceError(String message, boolean isPermanent) {
        ServiceNoticeHelper.showServiceError(this, message, isPermanent);
    }

    @Override
    public void onMessage(String message, boolean isImportant) {
        ServiceNoticeHelper.showRecommendNotice(this, message, isImportant);
    }

    @Override
    public void reload() {
        // Clears binding first so later refreshButtonText calls stop touching views. The
        // unregister is wrapped so a failure there cannot break teardown.
        binding = null;
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onDisconnected() {
        // Billing disconnects and restore completion use the shared PayListenerKt handlers.
        PayListenerKt.onDisconnected(this);
    }

    @Override
    public void onRestoreFinished() {
        PayListenerKt.onRestoreFinished(this);
    }

    private void showFallbackPrices() {
        // Both values come from the app info config; empty or null values are shown as "--".
        setPriceTexts(AppConfigManager.getInstance().getAppInfo().fallback_gp_sub_year_price_dollar, AppConfigManager.getInstance().getAppInfo().fallback_gp_sub_month_price_dollar);
    }

    private void showPriceFrom(@Nullable GoodsInfo info) {
        try {
            if (info == null) {
                setPriceTexts(null, null);
            } else {
                // present_price is in cents and converted with String.valueOf on a double, so 2999
                // gives "29.99" and 3000 gives "30.0". The monthly price divides by 1200 (12
                // months times 100 cents), so 2999 is about 2.499 before formatting.
                final String price = String.valueOf(info.present_price / 100.0);
                final String monthPrice = PriceFormatter.formatter.format(PriceFormatter.perMonth(new BigDecimal(info.present_price), new BigDecimal(12 * 100)));
                setPriceTexts(price, monthPrice);
            }
        } catch (Throwable th) {
            // Any exception is recorded and leaves the previous texts unchanged.
            AnalyticsLogger.getInstance().recordException2(th);
        }
    }

    private void showYearPrice(@NonNull GoodsView.ViewConfig viewConfig) {
        showPriceFrom(viewConfig.getYearGood());
    }

    private void bindAgreement(@NonNull FirstSubscribeViewHolder binding, boolean trialMode) {
        // 试用模式：显示两条 tips + 试用协议；直接购买：隐藏 tips + 订阅协议
        if (trialMode) {
            binding.trialTipsText.setVisibility(View.VISIBLE);
            binding.renewTipsText.setVisibility(View.VISIBLE);
        } else {
            binding.trialTipsText.setVisibility(View.GONE);
            binding.renewTipsText.setVisibility(View.GONE);
        }
        final int agreementTextRes = trialMode ? R.string.trial_tips_agreement : R.string.subscription_agreement;
        // Uses the activity when present, otherwise the container's context, to build the linked
        // terms and privacy keywords.
        final Context activity = container.getActivity();
        final Context context = activity == null ? container.requireContext() : activity;
        binding.agreementText.setText(AgreementTextBuilder.build(context, agreementTextRes,
                new int[]{R.string.trial_tips_agreement_terms_kw, R.string.trial_tips_agreement_privacy_kw},
                new String[]{"https://www.service.example/terms", "https://www.service.example/privacy"}
        ));
    }

    private void setPriceTexts(@Nullable String yearlyPrice, @Nullable String monthlyPrice) {
        // Null or empty input becomes "--". For example, with sign S, year "29.99" and month null,
        // the texts are "S29.99" plus per_year and "S--" plus mo.
        final String year = TextUtils.isEmpty(yearlyPrice) ? "--" : yearlyPrice;
        final String month = TextUtils.isEmpty(monthlyPrice) ? "--" : monthlyPrice;
        final Context context = BaseApp.getAppContext2();
        final String format = context.getString(R.string.currency_dollar_sign);
        final String monthTips = String.format("%s%s", format, month);
        final String yearTips = String.format("%s%s", format, year);
        // 价格 + 后缀
        final String trailTips1 = String.format("%s%s", monthTips, context.getString(R.string.mo));
        final String trailTips2 = String.format("%s%s", yearTips, context.getString(R.string.per_year));
        // 价格刷新
        final FirstSubscribeViewHolder holder = this.binding;
        // The holder is used without a null check, so callers must run while the view exists.
        holder.yearPriceText.setText(trailTips2);
        holder.monthPriceText.setText(trailTips1);
        // 订购方案文案刷新
        final String trailTips = context.getString(R.string.tips_free_trial_m_day_then_n_per_year, "7", yearTips);
        holder.trialTipsText.setText(trailTips);
    }

    private void onCloseClicked(View view) {
        AnalyticsLogger.getInstance().logEvent("First_sub_close");
        dismissPage();
    }

    /**
     * Hides the keyboard before purchasing. With no year goods it shows a toast and calls
     * shell.onClose. In SubsPageController that restarts loading only when no config exists and no
     * load is running.
     */
    private void onSubscribeClicked(View view) {
        AnalyticsLogger.getInstance().logEvent("First_sub_click");
        final ComponentActivity activity = container.getActivity();
        final GoodsView.ViewConfig viewConfig = shell.getViewConfig();
        if (activity == null) {
            return;
        }
        ActivityUtils.hideSoftInput(activity);
        GoodsInfo yearGood = viewConfig == null ? null : viewConfig.getYearGood();
        if (null == yearGood) {
            ToastUtils.showAppResource(R.string.hit_no_product_info_reenter_page);
            shell.onClose();
            return;
        }
        // This purchase carries entrance, trialDays and plan from the page, unlike the launch made
        // in bindGoods.
        SubsPayManager.getInstance().launchPurchase(activity, entrance, trialDays, plan, yearGood);
    }

    private void dismissPage() {
        container.dismiss();
    }
}
