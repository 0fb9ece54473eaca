/*
 * Shows a discounted yearly subscription offer and runs its purchase flow inside a PageContainer.
 * When the view is ready it shows fallback prices first. The owner's goods config then overwrites
 * them, and store product prices overwrite them again in onProductsLoaded. Every price path ends
 * in bindYearPrice, bindStrikethroughPrice and the month text. The style id sets isDiscount70 and
 * planType, which pick the banner layout and the page type sent with purchases. bindGoods
 * registers for UserInfoEvent, and reload, also run by onDestroy, unregisters it and drops the
 * view holder.
 */
package com.melnovio.svpn.route.subs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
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
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.IPurchase;
import com.melnovio.common.pay.PayListenerKt;
import com.melnovio.common.pay.Product;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.user.UserInfoEvent;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;
import com.melnovio.svpn.activity.PayStatusActivity;
import com.melnovio.svpn.helper.PaymentCallback;
import com.melnovio.svpn.helper.ServiceNoticeHelper;
import com.melnovio.svpn.route.Page;
import com.melnovio.svpn.route.PageContainer;
import com.melnovio.svpn.view.AgreementTextBuilder;
import com.melnovio.svpn.view.BaseBanner;

import io.reactivex.Observable;

import java.math.BigDecimal;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.melnovio.common.api.error.ApiError;

public class DiscountSubsFragment extends BaseSubscriptionFragment implements PaymentCallback {
    public static final String TAG = "com.melnovio.svpn.route.subs.d";
    private final PageContainer host;
    private final Page.PlanCallback owner;
    /**
     * Null until onViewReady2 runs and again after reload; the price binders that check it return
     * without drawing while it is null.
     */
    private DiscountViewHolder binding;
    /**
     * 6 for the "discount_view_70off" style and 5 for any other style; passed to purchase
     * launches, the pay status screen and getPageType.
     */
    private int planType;
    private boolean isDiscount70;

    public DiscountSubsFragment(@NonNull PageContainer host, Page.PlanCallback owner, String subsStyleId) {
        this.host = host;
        this.owner = owner;
        // The view holder does not exist yet here, so only the style fields are set; onViewReady2
        // applies the matching visibility later.
        applyStyle(subsStyleId);
    }

    private void updateDiscountVisibility(Context context) {
        if (binding == null) {
            return;
        }
        // The 70% style shows only the image, and every other style shows only the text tips
        // group, so exactly one of the two is visible.
        if (isDiscount70) {
            binding.discountImage.setVisibility(View.VISIBLE);
            binding.resTipsGroup.setVisibility(View.GONE);
            ImageLoader.loadResource(binding.discountImage, R.mipmap.img_discount_70);
        } else {
            binding.discountImage.setVisibility(View.GONE);
            binding.resTipsGroup.setVisibility(View.VISIBLE);
            //根据屏幕宽度设置左右边距
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Each side gets about 21% of the screen width; on a 1080 px screen, (int) (1080 *
            // 0.21064301) = 227 px left and right.
            int discountTipsMargin = (int) (screenWidth * 0.21064301f);
            binding.resTipsGroup.setPadding(discountTipsMargin, 0, discountTipsMargin, 0);
        }
    }

    private void dismiss() {
        host.dismiss();
    }

    private void showIntroPrice(Context context, GoodsPlanManager.PriceInfo priceInfo, List<IPurchase> productList) throws Exception {
        // Any non-empty list rebinds the regular, non-intro yearly prices; an empty list keeps
        // whatever is already shown.
        if (!productList.isEmpty()) {
            bindPriceInfo(context, priceInfo, false);
        }
    }

    private void onCloseClick(View v) {
        AnalyticsLogger.getInstance().logEvent("First_sub_close");
        dismiss();
    }

    private void onSubscribeClick(View v) {
        AnalyticsLogger.getInstance().logEvent("First_sub_click");
        final ComponentActivity activity = host.getActivity();
        GoodsView.ViewConfig viewConfig = owner.getViewConfig();
        // The config is read before the activity check, but without an activity the click only
        // logs the event and does nothing else.
        if (activity == null) {
            return;
        }

        ActivityUtils.prepare(activity);
        GoodsInfo matchedGoods = viewConfig == null ? null : viewConfig.getYearGood();

        // Without a yearly good there is nothing to buy, so the owner closes the page instead of
        // launching a purchase.
        if (matchedGoods == null) {
            //找不到商品 关闭页面重新进入
            ToastUtils.showAppResource(R.string.hit_no_product_info_reenter_page);
            owner.onClose();
        } else {
            SubsPayManager.getInstance().launchPurchase(activity, entrance, planType, plan, matchedGoods);
        }
    }

    private void bindViewConfig(@NonNull GoodsView.ViewConfig viewConfig) {
        final GoodsInfo yearGood = viewConfig.getYearGood();
        bindGoodsPrice(yearGood);
    }

    /**
     * 绑定删除线价格
     */
    private void bindStrikethroughPrice(String currency, String regularYearPriceNum) {
        if (binding == null) {
            return;
        }
        // The currency and number are joined without a space and struck through over their full
        // length, e.g. "$" and "59.99" give a struck "$59.99".
        String yearPriceText = String.format("%s%s", currency, regularYearPriceNum);
        SpannableString yearPriceSpan = new SpannableString(yearPriceText);
        yearPriceSpan.setSpan(new StrikethroughSpan(), 0, yearPriceSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.regularPriceText.setText(yearPriceSpan);
    }

    /**
     * 绑定年度价格
     */
    private void bindYearPrice(Context context, String currency, String yearPriceNum) {
        if (binding == null) {
            return;
        }
        // An empty currency leaves the previous text untouched, while a null number is still drawn
        // as "--".
        if (TextUtils.isEmpty(currency)) {
            return;
        }
        if (yearPriceNum == null) {
            yearPriceNum = "--";
        }
        String yearPriceText = String.format("%s%s%s", currency, yearPriceNum, context.getString(R.string.per_year));
        SpannableString yearPriceSpan = new SpannableString(yearPriceText);
        // With "$" and "39.99" the currency spans 0..1, the digits 1..6, and the per-year suffix
        // runs from 6 to the end.
        int currencySymbolEndIndex = currency.length(); //货币符号结束
        int yearPriceNumEndIndex = currencySymbolEndIndex + yearPriceNum.length(); //年度数字结束
        int yearPriceEndIndex = yearPriceText.length(); //年度文字全部结束
        yearPriceSpan.setSpan(new RelativeSizeSpan(0.7f), 0, currencySymbolEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        yearPriceSpan.setSpan(new StyleSpan(Typeface.BOLD), currencySymbolEndIndex, yearPriceNumEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        yearPriceSpan.setSpan(new RelativeSizeSpan(0.43333334f), yearPriceNumEndIndex, yearPriceEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        yearPriceSpan.setSpan(new ForegroundColorSpan(0x8effffff), yearPriceNumEndIndex, yearPriceEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The relative spans scale this 30sp base: the currency is drawn at 21sp, the bold digits
        // at 30sp, and the suffix at about 13sp in translucent white.
        binding.yearPriceText.setTextSize(30f);
        binding.yearPriceText.setText(yearPriceSpan);
    }

    /**
     * 绑定原价或者试用价格
     */
    private void bindPriceInfo(Context context, GoodsPlanManager.PriceInfo priceInfo, boolean bindIntroPriceText) {
        // The originalPrice field is used as the currency prefix for every line; if it is empty
        // nothing is rebound.
        String currency = priceInfo.originalPrice;
        if (TextUtils.isEmpty(currency)) {
            return;
        }
        // The intro branch shows introPrice large, the yearly price struck only when present, and
        // the intro monthly amount. The other branch shows the yearly price both large and struck.
        // Unlike bindPrices, the month line puts a space after the currency.
        if (bindIntroPriceText) {
            bindYearPrice(context, currency, priceInfo.introPrice);
            //绑定年度原价
            if (!TextUtils.isEmpty(priceInfo.yearlyPrice)) {
                bindStrikethroughPrice(currency, priceInfo.yearlyPrice);
            }
            String monthPriceText = currency + " " + priceInfo.introPricePerMonth + context.getString(R.string.mo);
            binding.monthPriceText.setText(monthPriceText);
        } else {
            bindYearPrice(context, currency, priceInfo.yearlyPrice);
            bindStrikethroughPrice(currency, priceInfo.yearlyPrice);
            String monthPriceText = currency + " " + priceInfo.yearlyPerMonth + context.getString(R.string.mo);
            binding.monthPriceText.setText(monthPriceText);
        }
    }

    /**
     * google 获取价格失败或者没有价格
     * 从后台获取一个兜底的google play 价格信息
     */
    private void bindFallbackPrice() {
        String fallbackYearlyPrice = AppConfigManager.getInstance().getAppInfo().fallback_gp_sub_year_price_dollar;
        String fallbackYearlyPricePerMonth = AppConfigManager.getInstance().getAppInfo().fallback_gp_sub_month_price_dollar;
        // The same fallback yearly value fills both the regular and the discounted slot, so the
        // struck price equals the large one.
        bindPrices(fallbackYearlyPrice, fallbackYearlyPrice, fallbackYearlyPricePerMonth);
    }

    /**
     * 先将后台返回的价格绑定，后续google 价格返回后再覆写。
     */
    private void bindGoodsPrice(@Nullable GoodsInfo yearGood) {
        try {
            if (yearGood == null) {
                // With no good, all three slots fall back to "--".
                bindPrices(null, null, null);
            } else {
                // Prices are in cents and String.valueOf(double) is used, so 5999 shows as "59.99"
                // and 6000 as "60.0".
                String regularYearPriceNum = String.valueOf((double) yearGood.regular_price / 100d);
                String yearPriceNum = String.valueOf((double) yearGood.present_price / 100d);
                // The yearly cents go over 1200 (100 cents times 12 months): 3999 / 1200 = 3.3325,
                // then formatted by PriceFormatter.decimalFormat.
                String monthlyPriceNum = PriceFormatter.decimalFormat.format(PriceFormatter.divide(
                        new BigDecimal(yearGood.present_price), new BigDecimal(1200)
                ));
                bindPrices(regularYearPriceNum, yearPriceNum, monthlyPriceNum);
            }
        } catch (Throwable e) {
            AnalyticsLogger.getInstance().recordException2(e);
        }
    }

    /**
     * 绑定所有价格，如果没有价格传递 null
     *
     * @param regularYearPriceNum 年度原始数字价格
     * @param yearPriceNum        年度折扣价格
     * @param monthPriceNum       月度价格
     */
    private void bindPrices(@Nullable String regularYearPriceNum, @Nullable String yearPriceNum, @Nullable String monthPriceNum) {
        if (TextUtils.isEmpty(regularYearPriceNum)) {
            regularYearPriceNum = "--";
        }
        if (TextUtils.isEmpty(yearPriceNum)) {
            yearPriceNum = "--";
        }
        if (TextUtils.isEmpty(monthPriceNum)) {
            monthPriceNum = "--";
        }

        // The application context and the dollar-sign resource are used, so these prices always
        // carry that symbol, whatever the store currency is.
        final Context context = BaseApp.getAppContext2();
        String currency = context.getString(R.string.currency_dollar_sign);
        // An absent month price gives the dollar sign followed by "--" and then the per-month
        // suffix.
        final String monthPriceText = String.format("%s%s", String.format("%s%s", currency, monthPriceNum), context.getString(R.string.mo));

        bindYearPrice(context, currency, yearPriceNum);
        binding.monthPriceText.setText(monthPriceText);
        bindStrikethroughPrice(currency, regularYearPriceNum);
    }


    /**
     * @param subsStyleId 页面样式（包含 discount_view_general 和 discount_view_70off）
     */
    private void applyStyle(String subsStyleId) {
        boolean oldIsDiscount70 = isDiscount70;
        // A null or empty id counts as the general style, and any id other than
        // "discount_view_70off" gives the non-70% layout.
        if (TextUtils.isEmpty(subsStyleId)) {
            subsStyleId = "discount_view_general";
        }
        isDiscount70 = "discount_view_70off".equals(subsStyleId);

        planType = isDiscount70 ? 6 : 5;
        // The view is refreshed only when the style flag actually changed and a view holder
        // exists.
        if (oldIsDiscount70 != isDiscount70 && binding != null) {
            updateDiscountVisibility(binding.getRoot().getContext());
        }
    }

    @Override
    public void onConnected() {
        ServiceNoticeHelper.dismissNotice(this);
    }

    @Override
    public void onServiceError(String message, boolean hasSucceeded) {
        ServiceNoticeHelper.showServiceError(this, message, hasSucceeded);
    }

    @Override
    public void onMessage(String message, boolean hasSucceeded) {
        ServiceNoticeHelper.showRecommendNotice(this, message, hasSucceeded);
    }

    @Override
    public void reload() {
        // Clearing the holder stops later price callbacks from drawing into a torn-down view. The
        // unregister is wrapped so that a failure there does not propagate.
        binding = null;
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected() {
        PayListenerKt.onDisconnected(this);
    }

    @Override
    public void onRestoreFinished() {
        PayListenerKt.onRestoreFinished(this);
    }


    @Override
    public void bindGoods(@NonNull GoodsView goodsInfo, @NonNull GoodsView.ViewConfig viewConfig) {
        // The owner is told first and the style is applied next, so a style change updates the
        // layout even when no activity is available.
        owner.onPlanSelected(this);

        applyStyle(viewConfig.getPageStyleId());

        final ComponentActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        final GoodsInfo goodsList = viewConfig.getYearGood();
        // The goods config's prices overwrite the fallback prices before any store prices arrive.
        bindGoodsPrice(goodsList);

        SubsPayManager.getPayService().launchPurchase(activity, goodsList);

        try {
            // EventBus throws if the same subscriber registers twice, so registration is checked
            // first; a repeat bindGoods then neither throws nor registers again.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        //检测用户是否已经是vip，如果已经是vip直接关闭页面
        onEvent(new UserInfoEvent(UserManager.getInstance().getUserInfoOrEmpty()));

    }


    @Override
    public void onPurchaseSucceeded(IPurchase purchaseInfo) {
        // A null purchase returns before the success event is logged.
        if (purchaseInfo != null) {
            AnalyticsLogger.getInstance().logEvent("First_sub_success");
        } else {
            return;
        }

        final ComponentActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // The activity is captured before the page is dismissed, so it can still start the pay
        // status screen afterwards.
        dismiss();
        PayStatusActivity.startPayStatus(activity, entrance, planType, plan, purchaseInfo);
    }

    @Override
    public void showError(final ApiError error) {
        // After the error toast, the fallback prices overwrite anything already bound.
        owner.onPlanSelected(this);
        ToastUtils.showText(host.requireContext(), error.getErrorMessage());

        //启动google 没有价格时，从后台获取一个兜底的google play 价格信息
        bindFallbackPrice();
    }

    @Override
    public void onProductsLoaded(List<Product> validProducts) {
        // Each missing input (products, view config, yearly good, price info) ends the update with
        // the current prices left in place.
        if (CollectionUtils.isEmpty(validProducts)) {
            return;
        }

        final Context context = BaseApp.getAppContext2();
        final GoodsView.ViewConfig viewConfig = owner.getViewConfig();
        if (viewConfig == null) {
            return;
        }
        final GoodsInfo matchedGoods = viewConfig.getYearGood();
        if (matchedGoods == null) {
            return;
        }
        //更新返回页面的价格信息
        final GoodsPlanManager.PriceInfo priceInfo = GoodsPlanManager.getInstance().createPriceInfo(
                validProducts, matchedGoods, null);
        if (priceInfo == null) {
            return;
        }

        Product product = SubsPayManager.getPayService().findProduct(validProducts, matchedGoods);
        // The flag is null when no product matches or the product is not a subscription. In that
        // case bindIntroPriceText stays true and the intro prices are shown. A subscription whose
        // isIntroOffer() returns false shows the regular yearly prices instead.
        Boolean isIntroOffer = product == null || !product.isSubscription() ? null : product.isIntroOffer();
        boolean bindIntroPriceText = true;
        if (isIntroOffer != null) {
            bindIntroPriceText = isIntroOffer;
        }
        //绑定年度原价、每月价格
        bindPriceInfo(context, priceInfo, bindIntroPriceText);

        // The extra product query continues only for a subscription product whose isIntroOffer()
        // yielded null, and only when the good has a store product id.
        if (product == null || !product.isSubscription()
                || isIntroOffer != null) {
            return;
        }
        if (TextUtils.isEmpty(SubsPayManager.getPayService().getProductId(matchedGoods))) {
            return;
        }

        final ComponentActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        Observable<List<IPurchase>> listObservable = SubsPayManager.getPayService().queryPurchases(activity, matchedGoods);
        // A null observable means there is nothing to query, so the prices bound above stay as
        // they are.
        if (listObservable == null) {
            return;
        }
        // The result goes to showIntroPrice through RxErrorUtils.createObserver, bound to the host's
        // lifecycle owner.
        listObservable.compose(RxSchedulers.ioToMain())
                .as(RxLife.as(host.getLifecycleOwner()))
                .subscribe(RxErrorUtils.createObserver(productList -> DiscountSubsFragment.this.showIntroPrice(context, priceInfo, productList)));
    }

    @Override
    protected int getPageType() {
        // Returns 5 or 6, depending on the style applied most recently.
        return planType;
    }

    @Override
    public void onDestroy() {
        // Teardown reuses reload, which drops the view holder and the EventBus registration.
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserInfoEvent event) {
        // Only entrance 1 closes for VIP users. The event's payload is not read; VIP status comes
        // from UserManager directly.
        if (entrance == 1) {
            if (UserManager.getInstance().isVip()) {
                dismiss();
            }
        }
    }

    @Override
    protected PageContainer getHost() {
        return host;
    }

    @Override
    protected boolean shouldReportOnResume() {
        return true;
    }

    @Override
    @NonNull
    protected View inflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @NonNull Bundle savedInstanceState) {
        return DiscountViewHolder.inflate(inflater, container, false);
    }

    @Override
    protected void onViewReady2(@NonNull View view, @NonNull Bundle savedInstanceState) {
        // The holder is created before anything else so that the null-guarded binders below can
        // draw.
        binding = new DiscountViewHolder(view);
        updateDiscountVisibility(view.getContext());

        ImageLoader.loadResource(binding.backgroundImage, R.mipmap.img_discount_title);

        binding.closeButton.setOnClickListener(this::onCloseClick);
        binding.freeTrialButton.setOnClickListener(this::onSubscribeClick);

        // The link movement method lets the clickable spans of the built agreement text react to
        // taps.
        binding.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        final ComponentActivity activity = host.getComponentActivity();
        binding.agreementText.setText(AgreementTextBuilder.build(
                activity,
                R.string.trial_tips_agreement,
                -1,
                new int[]{R.string.trial_tips_agreement_terms_kw, R.string.trial_tips_agreement_privacy_kw},
                new String[]{"https://www.app.example/terms", "https://www.app.example/privacy"}
        ));

        //启动google 没有服务时，从后台获取一个兜底的google play 价格信息
        bindFallbackPrice();

        //使用 host 中的视图配置来更新视图
        final GoodsView.ViewConfig viewConfig = owner.getViewConfig();
        if (viewConfig != null) {
            bindViewConfig(viewConfig);
        }
    }

    /**
     * Holds the price, button and banner views, each looked up once by ID through
     * BaseBanner.findView.
     */
    private static class DiscountViewHolder extends BaseBanner {
        public final TextView agreementText;
        public final ImageView backgroundImage;
        public final View closeButton;
        public final View freeTrialButton;
        public final TextView yearPriceText; //每年价格
        public final TextView monthPriceText;
        public final TextView regularPriceText;//每年原价
        public final View resTipsGroup;
        public final ImageView discountImage;

        public DiscountViewHolder(View contentView) {
            super(contentView);
            backgroundImage = (ImageView) findView(R.id.iv_bg);
            agreementText = (TextView) findView(R.id.trial_agreement_detail);
            closeButton = findView(R.id.iv_close);
            freeTrialButton = findView(R.id.tv_free_trial);
            yearPriceText = (TextView) findView(R.id.tv_per_year_price);
            monthPriceText = (TextView) findView(R.id.tv_per_month_price);
            regularPriceText = (TextView) findView(R.id.tv_regular_per_year_price);
            resTipsGroup = findView(R.id.group_res_tips);
            discountImage = (ImageView) findView(R.id.iv_70_off);
        }

        public static View inflate(LayoutInflater inflater, ViewGroup viewGroup, boolean attachToRoot) {
            final View view = inflater.inflate(R.layout.fragment_subs_discount, viewGroup, attachToRoot);
            // Only the close button and the content root get the status-bar top margin.
            final View[] views = new View[]{view.findViewById(R.id.iv_close), view.findViewById(R.id.group_content_root)};
            view.setFitsSystemWindows(true);
            final InsetsListener insetsListener = new InsetsListener(views);
            // Margins start at 0 and are replaced by the real inset once the listener receives
            // window insets.
            insetsListener.applyTopMargin(views, 0);
            ViewCompat.setOnApplyWindowInsetsListener(view, insetsListener);
            return view;
        }
    }

    private static class InsetsListener implements OnApplyWindowInsetsListener {
        private final View[] views;

        @NonNull
        @Override
        public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
            // Each target view's top margin becomes the system window top inset; a 63 px status
            // bar pushes both views down 63 px.
            applyTopMargin(views, insets.getSystemWindowInsetTop());
            // Consuming the insets stops child views from applying the same inset a second time.
            return insets.consumeSystemWindowInsets();
        }

        private InsetsListener(View... views) {
            this.views = views;
        }

        public void applyTopMargin(View[] views, int topMargin) {
            for (View view : views) {
                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Views whose layout params carry no margins are skipped.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).topMargin = topMargin;
                    // The params are set again so that the changed margin triggers a new layout.
                    view.setLayoutParams(lp);
                }
            }
        }

    }
}
