/*
 * A subscription page offering a recommended yearly option and a monthly option, with clickable
 * terms and privacy links. onViewReady2 binds the views and builds the terms text, which also
 * writes fallback prices into any empty price field. It then shows prices from the shell's view
 * config when one exists. Buy clicks launch purchases through SubsPayManager with this page's
 * entrance, type and plan, while bindGoods launches them through the pay service. The payment
 * callbacks rewrite prices from loaded products, toast errors and restore fallback prices, or open
 * PayStatusActivity and dismiss the host after a purchase succeeds.
 */
package com.melnovio.svpn.route.subs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melnovio.common.api.error.ApiError;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.IPurchase;
import com.melnovio.common.pay.PayListenerKt;
import com.melnovio.common.pay.Product;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.R;
import com.melnovio.svpn.activity.PayStatusActivity;
import com.melnovio.svpn.helper.PaymentCallback;
import com.melnovio.svpn.helper.ServiceNoticeHelper;
import com.melnovio.svpn.route.Page;
import com.melnovio.svpn.route.PageContainer;

import java.util.List;

public class ShopFragment extends BaseSubscriptionFragment implements PaymentCallback,
        View.OnClickListener {
    /**
     * Log tag used when product price display fails.
     */
    private final String tag = getClass().getSimpleName();

    private final PageContainer host;
    private final Page.PlanCallback shell;
    /**
     * Same value that getPageType returns; onClick passes it to launchPurchase.
     */
    private final int pageType = 2;

    // Views
    private TextView recommendPrice, monthPrice;
    private TextView recommendName, monthName;
    private TextView recommendTips;
    private FrameLayout discountFrame;
    private TextView discountText;
    private TextView subsTipsView;

    public ShopFragment(@NonNull PageContainer host, Page.PlanCallback shell) {
        this.host = host;
        this.shell = shell;
    }

    @SuppressLint({"StringFormatMatches", "StringFormatInvalid", "SetTextI18n"})
    private void setupTermsText(ComponentActivity activity) {
        Resources resources = activity.getResources();
        // The whole tips string is shown, and only the last occurrence of each keyword becomes a
        // link.
        String subsTips = resources.getString(R.string.subs_tips);
        String green = resources.getString(R.string.terms_of_service_kw);
        String privacyPolicy = resources.getString(R.string.privacy_policy_kw);
        // Index 0 is opened by the terms span, index 1 by the privacy span.
        String[] urls = {"https://www.provider.example/terms", "https://www.provider.example/privacy"};
        // Example: if the terms keyword is 5 characters long and its last occurrence starts at 40,
        // the clickable and coloured span covers 40 up to 45.
        int startGreen = subsTips.lastIndexOf(green);
        int endGreen = startGreen + green.length();

        SpannableString spannableString = new SpannableString(subsTips);
        // 设置点击事件
        ClickableSpan greenSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.start(activity, urls[0]);
            }
        };
        spannableString.setSpan(greenSpan, startGreen, endGreen,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置 Span

        int startPink = subsTips.lastIndexOf(privacyPolicy);
        int endPink = startPink + privacyPolicy.length();

        // Second span, built the same way as the first over the privacy keyword's range.
        ClickableSpan pinkSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.start(activity, urls[1]);
            }
        };

        // 应用点击效果
        spannableString.setSpan(pinkSpan, startPink, endPink,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置 Span

        // 设置文字颜色
        spannableString.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(activity, R.color.subs_tips_link)), startGreen, endGreen,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(activity, R.color.subs_tips_link)),
                startPink, endPink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        subsTipsView.setText(spannableString);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        subsTipsView.setMovementMethod(LinkMovementMethod.getInstance());
        subsTipsView.setVisibility(View.VISIBLE);

        // Fallback price.
        applyFallbackPrices(activity);
    }

    /**
     * Bind the click event.
     *
     * @param parent  View
     * @param idResId View Id
     */
    private void bindClick(View parent, @IdRes int idResId) {
        // Ids missing from the layout are skipped without error.
        View view = parent.findViewById(idResId);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Takes fallback dollar amounts from the app config, with "--" when a value is empty, and
     * writes them only into price fields that are still empty, so it never replaces prices that
     * are already shown. Example: monthly "4.99" and yearly "39.99" put 4.99 per month into both
     * the monthly and the recommended price, and 39.99 per year into the recommended tips.
     */
    private void applyFallbackPrices(Context ctx) {
        String fallbackYearlyAmount =
                AppConfigManager.getInstance().getAppInfo().fallback_gp_sub_year_price_dollar;
        String fallbackMonthlyAmount =
                AppConfigManager.getInstance().getAppInfo().fallback_gp_sub_month_price_dollar;

        String yearAmount = TextUtils.isEmpty(fallbackYearlyAmount) ? "--" :
                fallbackYearlyAmount;
        String monthAmount = TextUtils.isEmpty(fallbackMonthlyAmount) ? "--" :
                fallbackMonthlyAmount;

        if (TextUtils.isEmpty(monthPrice.getText())) {
            monthPrice.setText(ctx.getString(R.string.n_dollar_per_month, monthAmount));
        }

        // The recommended tips are filled only together with the recommended price, even if the
        // tips field itself is empty.
        if (TextUtils.isEmpty(recommendPrice.getText())) {
            recommendPrice.setText(ctx.getString(R.string.n_dollar_per_month, monthAmount));
            recommendTips.setText(ctx.getString(R.string.n_dollar_per_year, yearAmount));
        }
    }

    /* 展示价格 */
    private void showGoodsPrices(@Nullable GoodsInfo yearGood,
                                 @Nullable GoodsInfo monthGood) {
        GoodsPlanManager manager = GoodsPlanManager.getInstance();
        // Either good may be null; the three spans returned overwrite all three price fields with
        // no emptiness check.
        GoodsPlanManager.PriceInfo priceInfo = manager.buildPriceInfo(yearGood, monthGood, true, 18);
        monthPrice.setText(priceInfo.monthlySpan);
        recommendPrice.setText(priceInfo.priceSpan);
        recommendTips.setText(priceInfo.tipsSpan);

        // 设置标题
        if (null != monthGood) monthName.setText(monthGood.name);
        if (null != yearGood) {
            recommendName.setText(yearGood.name);
            // A non-zero discount shows the badge with the formatted value and zero hides it; with
            // no yearly good the badge is left unchanged.
            int discount = yearGood.getDiscount();
            if (0 != discount) {
                Context context = host.requireContext();
                discountFrame.setVisibility(View.VISIBLE);
                discountText.setText(context.getString(R.string.btn_discount_format, String.valueOf(discount)));
            } else {
                discountFrame.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConnected() {
        // Dismiss the notice.
        ServiceNoticeHelper.dismissNotice(this);
    }

    @Override
    public void onServiceError(String errorMsg, boolean autoDismiss) {
        ServiceNoticeHelper.showServiceError(this, errorMsg, autoDismiss);
    }

    @Override
    public void onMessage(String output, boolean autoDismiss) {
        ServiceNoticeHelper.showRecommendNotice(this, output, autoDismiss);
    }

    @Override
    public void onDisconnected() {
        // Disconnect and restore events are passed to the shared pay listener helpers.
        PayListenerKt.onDisconnected(this);
    }

    @Override
    public void onRestoreFinished() {
        PayListenerKt.onRestoreFinished(this);
    }

    /* 拉取商品 */
    @Override
    public void bindGoods(@NonNull GoodsView host, @NonNull GoodsView.ViewConfig viewConfig) {
        // Nothing happens without an attached activity. Otherwise the shell is told this page is
        // selected, prices are shown, and a purchase is launched for whichever goods are present.
        ComponentActivity activity = this.host.getActivity();
        if (null == activity) return;

        shell.onPlanSelected(this);
        GoodsInfo yearGood = viewConfig.getYearGood();
        GoodsInfo monthGood = viewConfig.getMonthGood();

        // Update prices.
        showGoodsPrices(yearGood, monthGood);

        // Cases: neither good present means prices only; only monthly launches monthly; only
        // yearly launches yearly; both launches a two-product purchase.
        if (null == yearGood && null == monthGood) return;
        if (null == yearGood) {
            // query month goods id
            SubsPayManager.getPayService().launchPurchase(activity, monthGood);
        } else if (null == monthGood) {
            // query year goods id
            SubsPayManager.getPayService().launchPurchase(activity, yearGood);
        } else {
            // query dual goods id
            SubsPayManager.getPayService().launchPurchase(activity, yearGood, monthGood);
        }
    }

    /* 成功回调 - 购买 */
    @Override
    public void onPurchaseSucceeded(IPurchase purchase) {
        // Ignores a null purchase or a detached host; the pay status page is started before the
        // host is dismissed, with the same type value 2 that getPageType returns.
        if (null == purchase) return;

        ComponentActivity hostActivity = host.getActivity();
        if (null == hostActivity) return;

        PayStatusActivity.startPayStatus(hostActivity, entrance, 2, plan, purchase);
        host.dismiss();
    }

    /* 失败回调 - 购买 */
    @Override
    public void showError(ApiError error) {
        // Reselects this page, shows the error text, and then refills only the price fields that
        // are still empty.
        shell.onPlanSelected(this);

        Context context = host.requireContext();
        ToastUtils.showText(context, error.getErrorMessage());
        applyFallbackPrices(context);
    }

    /* 获取到商品 */
    @Override
    public void onProductsLoaded(List<Product> products) {
        // An empty product list leaves the current prices as they are.
        if (!CollectionUtils.isEmpty(products)) {
            try {
                GoodsView.ViewConfig viewConfig = shell.getViewConfig();
                if (null == viewConfig) return;

                GoodsInfo yearGood = viewConfig.getYearGood();
                GoodsInfo monthGood = viewConfig.getMonthGood();

                GoodsPlanManager manager = GoodsPlanManager.getInstance();
                GoodsPlanManager.PriceInfo priceInfo = manager.buildDisplayPrices(products, yearGood, monthGood,
                        true, 18);
                monthPrice.setText(priceInfo.monthlySpan);
                recommendPrice.setText(priceInfo.priceSpan);
                recommendTips.setText(priceInfo.tipsSpan);

            } catch (Throwable error) {
                LogUtils.e(tag, "onQuerySuccess Error => " + error);
            }
        }
    }

    /* 页面类型 */
    @Override
    protected int getPageType() {
        return 2;
    }

    @Override
    public void onClick(View view) {
        ComponentActivity activity = host.getActivity();
        if (null == activity) return;

        // Each buy button needs its good in the shell's current config; if it is missing, a toast
        // asks the user to reopen the page and the shell is closed.
        int viewId = view.getId();
        if (viewId == R.id.fl_buy_recommend) {
            GoodsView.ViewConfig viewConfig = shell.getViewConfig();
            GoodsInfo yearGood = null == viewConfig ? null : viewConfig.getYearGood();
            if (null == yearGood) {
                ToastUtils.showAppResource(R.string.hit_no_product_info_reenter_page);
                shell.onClose();
                return;
            }
            SubsPayManager.getInstance().launchPurchase(activity, entrance, pageType, plan, yearGood);

        } else if (viewId == R.id.fl_month_buy) {
            GoodsView.ViewConfig viewConfig = shell.getViewConfig();
            GoodsInfo monthGood = null == viewConfig ? null : viewConfig.getMonthGood();
            if (null == monthGood) {
                ToastUtils.showAppResource(R.string.hit_no_product_info_reenter_page);
                shell.onClose();
                return;
            }
            SubsPayManager.getInstance().launchPurchase(activity, entrance, pageType, plan, monthGood);

        } else if (viewId == R.id.iv_close) {
            // Closing logs an analytics event before dismissing the host.
            AnalyticsLogger.getInstance().logEvent("close_goods_view");
            host.dismiss();
        }
    }

    @Override
    protected PageContainer getHost() {
        return host;
    }

    @Override
    @NonNull
    protected View inflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                               @NonNull Bundle savedInstanceState) {
        // The inflated view is not attached to the container here; the container only supplies
        // layout parameters.
        return inflater.inflate(R.layout.activity_shop, container, false);
    }

    @Override
    protected void onViewReady2(@NonNull View view, @NonNull Bundle savedInstanceState) {
        // Views must be bound before setupTermsText and showGoodsPrices, because both write to
        // them.
        recommendPrice = view.findViewById(R.id.tv_recommend);
        monthPrice = view.findViewById(R.id.tv_month_buy);
        recommendName = view.findViewById(R.id.tv_recommend_name);
        monthName = view.findViewById(R.id.tv_month_name);
        recommendTips = view.findViewById(R.id.tv_recommend_tips);
        discountText = view.findViewById(R.id.tv_discount);
        discountFrame = view.findViewById(R.id.fl_discount);
        subsTipsView = view.findViewById(R.id.tv_subs_tips);

        // Bind click
        bindClick(view, R.id.fl_buy_recommend);
        bindClick(view, R.id.fl_month_buy);
        bindClick(view, R.id.iv_close);

        // Tips
        setupTermsText(host.getComponentActivity());

        // Recover
        GoodsView.ViewConfig viewConfig = shell.getViewConfig();
        // With no view config yet, the fallback prices written by setupTermsText stay in place
        // until goods or products arrive.
        if (null != viewConfig) {
            GoodsInfo yearGood = viewConfig.getYearGood();
            GoodsInfo monthGood = viewConfig.getMonthGood();
            showGoodsPrices(yearGood, monthGood);
        }
    }

}
