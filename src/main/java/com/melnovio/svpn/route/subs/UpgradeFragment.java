/*
 * An upgrade page with a single yearly offer. The constructor fixes pageType from the host
 * container type, and that value is used for purchase launches, reports and the pay-status page.
 * onViewReady2 binds the views, splits the subscription detail text into plain parts and clickable
 * terms and privacy parts, wires the close and upgrade buttons, and shows the yearly price from
 * the shell's config. Payment callbacks launch the yearly purchase, rewrite the price text from a
 * single loaded product, or dismiss the host and open the pay-status page on success.
 */
package com.melnovio.svpn.route.subs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.api.error.ApiError;
import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;
import cn.iwgang.simplifyspan.customspan.CustomClickableSpan;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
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

import java.util.Arrays;
import java.util.List;

public class UpgradeFragment extends BaseSubscriptionFragment implements PaymentCallback {
    private final PageContainer host;
    private final Page.PlanCallback shell;
    /**
     * Set once in the constructor and returned by getPageType.
     */
    private final int pageType;

    // Views
    private TextView premiumDesc;
    private TextView subDetail;
    private ImageView closeIcon;
    private Button upgradeButton;
    private TextView yearPrice;

    public UpgradeFragment(@NonNull PageContainer host, Page.PlanCallback shell) {
        this.host = host;
        this.shell = shell;
        int inHost = host.getContainerType();
        // Example: a container type of 3 gives pageType 4, and any other value gives 3.
        if (inHost == 3) {
            this.pageType = 4;
        } else {
            this.pageType = 3;
        }
    }

    private void bindClicks() {
        closeIcon.setOnClickListener(v -> onCloseClick(v));
        upgradeButton.setOnClickListener(v -> onUpgradeClick(v));
    }

    private void initViews(ComponentActivity hostActivity, View view) {
        premiumDesc = view.findViewById(R.id.tv_premium_desc);
        subDetail = view.findViewById(R.id.tv_sub_detail);
        closeIcon = view.findViewById(R.id.iv_close);
        upgradeButton = view.findViewById(R.id.btn_upgrade_now);
        yearPrice = view.findViewById(R.id.tv_year_good);

        // Terms
        SpecialClickableUnit terms = new SpecialClickableUnit(subDetail, (v, end) -> openTerms(hostActivity, v, end));
        SpecialClickableUnit privacy = new SpecialClickableUnit(subDetail, (v, end) -> openPrivacy(hostActivity, v, end));
        terms.showUnderline();
        privacy.showUnderline();
        String content = hostActivity.getString(R.string.subscription_detail_content);
        String termsKw = hostActivity.getString(R.string.subscription_detail_content_terms_kw);
        String privacyKw = hostActivity.getString(R.string.subscription_detail_content_privacy_kw);
        // Split the text into: before terms, terms, between, privacy, after privacy
        String[] split = new String[5];
        Arrays.fill(split, "");
        // Empty content leaves all five segments empty.
        if (TextUtils.isEmpty(content)) {
            split[0] = content;
        } else {
            int len;
            int termsStart = content.indexOf(termsKw);
            // When the terms keyword is absent, segments 0 and 1 stay empty, so subContent is the
            // whole text.
            if (termsStart >= 0) {
                len = termsKw.length();
                int end = termsStart + len;
                if (termsStart != 0) {
                    split[0] = content.substring(0, termsStart);
                }
                split[1] = content.substring(termsStart, end);
            }
            String subContent = content.substring(split[0].length() + split[1].length());
            int privacyStart = subContent.indexOf(privacyKw);
            // The privacy keyword is linked only if it starts after index 0 of subContent;
            // otherwise segments 2 and 3 stay empty and the rest of the text goes to split[4].
            if (privacyStart > 0) {
                len = privacyKw.length();
                int end = privacyStart + len;
                split[2] = subContent.substring(0, privacyStart);
                split[3] = subContent.substring(privacyStart, end);
            }
            split[4] = subContent.substring(split[2].length() + split[3].length());
        }
        // Plain segments are translucent white and the two keyword segments are opaque white with
        // underlined click units; the five segments joined give back the original text.
        CharSequence subscriptionDetail = new SimplifySpanBuild()
                .append(new SpecialTextUnit(split[0]).setTextColor(Color.parseColor("#99ffffff")))
                .append(new SpecialTextUnit(split[1]).setTextColor(Color.parseColor("#ffffff")).setClickableUnit(terms))
                .append(new SpecialTextUnit(split[2]).setTextColor(Color.parseColor("#99ffffff")))
                .append(new SpecialTextUnit(split[3]).setTextColor(Color.parseColor("#ffffff")).setClickableUnit(privacy))
                .append(new SpecialTextUnit(split[4]).setTextColor(Color.parseColor("#99ffffff")))
                .build();
        subDetail.setText(subscriptionDetail);
    }

    private void onCloseClick(View v) {
        // Closing only dismisses the host and logs no event.
        host.dismiss();
    }

    private void onUpgradeClick(View v) {
        ComponentActivity hostActivity = host.getActivity();
        if (null == hostActivity) return;

        // Without a yearly good in the shell's config, a toast asks the user to reopen the page
        // and the shell is closed instead of launching a purchase.
        GoodsView.ViewConfig viewConfig = shell.getViewConfig();
        GoodsInfo yearGood = null == viewConfig ? null : viewConfig.getYearGood();
        if (null == yearGood) {
            ToastUtils.showAppResource(R.string.hit_no_product_info_reenter_page);
            shell.onClose();
            return;
        }

        SubsPayManager.getInstance().launchPurchase(hostActivity, entrance, pageType, plan, yearGood);
    }

    private static void openTerms(ComponentActivity activity, TextView tv, CustomClickableSpan h) {
        String url = activity.getString(R.string.terms_service_rul);
        WebViewActivity.start(activity, url);
    }

    private static void openPrivacy(ComponentActivity activity, TextView tv, CustomClickableSpan h) {
        String url = activity.getString(R.string.privacy_rul);
        WebViewActivity.start(activity, url);
    }

    @Override
    protected int getPageType() {
        return pageType;
    }

    @Override
    protected PageContainer getHost() {
        return host;
    }

    @Override
    @NonNull
    protected View inflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                               @NonNull Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_upgrade_v2, container, false);
    }

    @Override
    protected void onViewReady2(@NonNull View view, @NonNull Bundle savedInstanceState) {
        initViews(host.getComponentActivity(), view);
        bindClicks();
        // Update price
        GoodsView.ViewConfig viewConfig = shell.getViewConfig();
        GoodsInfo yearGood = null == viewConfig ? null : viewConfig.getYearGood();
        if (null != yearGood) showYearPrice(yearGood);
    }

    /**
     * Uses the application context rather than the host. present_price is divided by 100.0 and
     * printed with Double's default string form: 3999 becomes "39.99" and 4000 becomes "40.0",
     * giving then, a space, the dollar sign, the value and the per-year text.
     */
    private void showYearPrice(@NonNull GoodsInfo yearGood) {
        Context appContext = BaseApp.getAppContext2();
        Resources resources = appContext.getResources();
        double yearPriceVal = yearGood.present_price / 100.0;
        String format = String.format("%s %s%s%s",
                resources.getString(R.string.then),
                resources.getString(R.string.currency_dollar_sign),
                yearPriceVal,
                resources.getString(R.string.per_year));
        yearPrice.setText(format);
    }

    @Override
    public void onConnected() {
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
        PayListenerKt.onDisconnected(this);
    }

    @Override
    public void onRestoreFinished() {
        PayListenerKt.onRestoreFinished(this);
    }

    @Override
    public void bindGoods(@NonNull GoodsView host, @NonNull GoodsView.ViewConfig viewConfig) {
        // Without an attached activity nothing happens; without a yearly good only the plan
        // selection is reported, and no price is shown and no purchase is launched.
        ComponentActivity hostActivity = this.host.getActivity();
        if (null == hostActivity) return;
        shell.onPlanSelected(this);

        GoodsInfo yearGood = viewConfig.getYearGood();
        if (null == yearGood) return;
        showYearPrice(yearGood);

        SubsPayManager.getPayService().launchPurchase(hostActivity, yearGood);
    }

    @Override
    public void onPurchaseSucceeded(IPurchase purchase) {
        if (null == purchase) return;

        ComponentActivity hostActivity = host.getActivity();
        if (null == hostActivity) return;

        // The host is dismissed first, and the activity fetched before dismissal then starts the
        // pay-status page with this page's own type.
        host.dismiss();
        PayStatusActivity.startPayStatus(hostActivity, entrance, pageType, plan, purchase);
    }

    @Override
    public void showError(ApiError error) {
        // Only reselects this page; no toast is shown and prices are not reset.
        shell.onPlanSelected(this);
    }

    @Override
    public void onProductsLoaded(List<Product> products) {
        // The text is rewritten only when exactly one product is loaded and the pay service
        // matches it to the yearly good.
        if (CollectionUtils.isEmpty(products)) return;
        if (products.size() == 1) {
            GoodsView.ViewConfig viewConfig = shell.getViewConfig();
            if (null == viewConfig) return;
            GoodsInfo yearGood = viewConfig.getYearGood();
            Product product = SubsPayManager.getPayService().findProduct(products, yearGood);
            if (null != product) {
                String then = BaseApp.getAppContext2().getResources().getString(R.string.then);
                String perYear = BaseApp.getAppContext2().getResources().getString(R.string.per_year);
                // Builds then, a space, the product id, a space, the product price and then the
                // per-year text, with no space before the per-year text.
                String finalPriceAmount = then + " " + product.getProductId() + " " + product.getPrice() + perYear;
                yearPrice.setText(finalPriceAmount);
            }
        }
    }
}
