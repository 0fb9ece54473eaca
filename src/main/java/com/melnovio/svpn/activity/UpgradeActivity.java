/*
 * Shows a yearly-subscription upgrade screen and sends the user into the purchase flow. onCreate
 * reads the entry point from the intent, then finds the views and builds the terms/privacy text,
 * registers purchaseListener and loads the goods list, and finally wires the close and upgrade
 * buttons. The yearly price line is first filled from the goods list and can later be overwritten
 * by purchaseListener when exactly one matching product arrives. Upgrade always buys the yearly
 * goods, and a non-null successful purchase finishes this screen and opens the pay status screen.
 * onStart and onDestroy each report a plan event with the same entrance, payType and current plan.
 */
package com.melnovio.svpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.IPurchase;
import com.melnovio.common.pay.Product;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.R;

import java.util.Arrays;
import java.util.List;

import android.annotation.SuppressLint;
import com.melnovio.common.api.error.ErrorInfo;
import com.melnovio.common.api.error.OnError;
import com.melnovio.common.pay.DelegatingPayListener;
import cn.iwgang.simplifyspan.customspan.CustomClickableSpan;

/**
 * 升级会员
 */
public class UpgradeActivity extends BaseActivity {

  /**
   * Intent extra key written by start and read back in onCreate as an int.
   */
  private static final String KEY_ENTRANCE = "key_entrance";

  /**
   * The same instance is registered in initBilling and passed again in onDestroy, so both calls
   * must use this one object.
   */
  private final PurchaseListener purchaseListener = new PurchaseListener();
  /**
   * Fixed value passed unchanged to the purchase launch, both report events and the pay status
   * screen.
   */
  private final int payType = 3;

  private ImageView ivClose;
  private TextView tvPremiumDesc;
  private Button btnUpgradeNow;
  private TextView tvYearGood;
  private TextView tvSubDetail;

  /**
   * Stays -1 when the activity is started without an intent or without the extra.
   */
  private int entrance = -1;


  /**
   * Must run after initViews, because it dereferences the views found there.
   */
  private void initListener() {
    ivClose.setOnClickListener(this::onCloseClicked);
    btnUpgradeNow.setOnClickListener(this::onUpgradeClicked);
  }

  /**
   * Called from onCreate after initViews, since the goods callback writes into tvYearGood.
   */
  private void initBilling() {
    // 初始化支付
    SubsPayManager.getPayService().registerListener(this, purchaseListener);
    // 加载商品信息
    loadGoods();
  }

  private void initViews() {
    ivClose = findViewById(R.id.iv_close);
    tvPremiumDesc = findViewById(R.id.tv_premium_desc);
    tvSubDetail = findViewById(R.id.tv_sub_detail);
    btnUpgradeNow = findViewById(R.id.btn_upgrade_now);
    tvYearGood = findViewById(R.id.tv_year_good);
    // Both clickable units are tied to tvSubDetail, the view that later receives the built span.
    final SpecialClickableUnit termsClick = new SpecialClickableUnit(tvSubDetail, this::onTermsClicked);
    final SpecialClickableUnit privacyClick = new SpecialClickableUnit(tvSubDetail, this::onPrivacyClicked);
    termsClick.showUnderline();
    privacyClick.showUnderline();
    final String fullDetails = getString(R.string.subscription_detail_content);
    final String termsOfUse = getString(R.string.subscription_detail_content_terms_kw);
    final String privacyPolicy = getString(R.string.subscription_detail_content_privacy_kw);
    // 按条款、隐私政策关键字拆分文案，关键字部分可点击
    final String[] textSegments = new String[5];
    // Pre-filling with empty strings keeps the length sums and the five appends below working when
    // a keyword is missing.
    Arrays.fill(textSegments, "");
    // An empty text becomes the first segment and the other four stay empty.
    if (TextUtils.isEmpty(fullDetails)) {
      textSegments[0] = fullDetails;
    } else {
      final int termsStartIndex = fullDetails.indexOf(termsOfUse);
      if (termsStartIndex >= 0) {
        final int termsEndIdx = termsStartIndex + termsOfUse.length();
        textSegments[0] = termsStartIndex != 0 ? fullDetails.substring(0, termsStartIndex) : "";
        textSegments[1] = fullDetails.substring(termsStartIndex, termsEndIdx);
      }
      // When the terms keyword is not found, segments 0 and 1 are both empty, so the privacy
      // search runs over the whole text.
      final String remained = fullDetails.substring(textSegments[0].length() + textSegments[1].length());
      final int privacyStartIdx = remained.indexOf(privacyPolicy);
      // Only a match after position 0 of the remainder is split out; no match, or a match at its
      // very start, leaves the whole remainder in segment 4.
      if (privacyStartIdx > 0) {
        final int privacyEndIdx = privacyStartIdx + privacyPolicy.length();
        textSegments[2] = remained.substring(0, privacyStartIdx);
        textSegments[3] = remained.substring(privacyStartIdx, privacyEndIdx);
      }
      textSegments[4] = remained.substring(textSegments[2].length() + textSegments[3].length());
    }
    // Plain segments use translucent white and the two keywords opaque white with their click
    // units attached.
    final SimplifySpanBuild simplifySpan = new SimplifySpanBuild()
        .append(new SpecialTextUnit(textSegments[0]).setTextColor(Color.parseColor("#99ffffff")))
        .append(new SpecialTextUnit(textSegments[1]).setTextColor(Color.parseColor("#ffffff")).setClickableUnit(termsClick))
        .append(new SpecialTextUnit(textSegments[2]).setTextColor(Color.parseColor("#99ffffff")))
        .append(new SpecialTextUnit(textSegments[3]).setTextColor(Color.parseColor("#ffffff")).setClickableUnit(privacyClick))
        .append(new SpecialTextUnit(textSegments[4]).setTextColor(Color.parseColor("#99ffffff")));
    tvSubDetail.setText(simplifySpan.build());
  }

  private void onCloseClicked(final View view) {
    finish();
  }

  /**
   * Passes the same entrance and payType that the report events use.
   */
  private void onUpgradeClicked(final View view) {
    SubsPayManager.getInstance().launchPurchase(
        this,
        entrance,
        payType,
        PurchasePlan.ofCurrentPlan(),
        GoodsPlanManager.getInstance().getYearlyGoods()
    );
  }

  /**
   * The span arguments are ignored; only the terms URL string resource is opened in the web view
   * screen.
   */
  private void onTermsClicked(final TextView view, final CustomClickableSpan span) {
    WebViewActivity.start(this, getResources().getString(R.string.terms_service_rul));
  }

  private void onPrivacyClicked(final TextView view, final CustomClickableSpan span) {
    WebViewActivity.start(this, getResources().getString(R.string.privacy_rul));
  }

  /**
   * Ignores its argument and reads the yearly goods from GoodsPlanManager; the price is divided by
   * 100.00 and formatted with %s, so 4999 shows as 49.99 but 5000 shows as 50.0, followed directly
   * by the per_year string.
   */
  private void updatePriceText(final GoodListInfo info) throws Exception {
    final Resources resources = BaseApp.getInstance().getResources();
    tvYearGood.setText(
        String.format(
            "%s %s%s%s", resources.getString(R.string.then),
            resources.getString(R.string.currency_dollar_sign),
            GoodsPlanManager.getInstance().getYearlyGoods().present_price / 100.00,
            resources.getString(R.string.per_year)
        )
    );
    // The SKU query may later replace this text through onProductsLoaded.
    SubsPayManager.getPayService().launchPurchase(this, GoodsPlanManager.getInstance().getYearlyGoods());
  }

  /**
   * Shows only a toast; tvYearGood is left unchanged.
   */
  private void handleLoadError(final ErrorInfo error) throws Exception {
    ToastUtils.showText(this, error.getErrorMsg());
  }

  /**
   * Success goes to updatePriceText and failure to handleLoadError; the cast to OnError selects
   * the error callback type that receives ErrorInfo.
   */
  @SuppressLint({"CheckResult", "SetTextI18n"})
  private void loadGoods() {
    GoodsPlanManager.getInstance().loadGoodList()
        .subscribe(this::updatePriceText, (OnError) this::handleLoadError);
  }


  /**
   * Entry point for other screens; the entrance value is carried as an int extra.
   */
  public static void start(Context context, int entrance) {
    Intent intent = new Intent(context, UpgradeActivity.class);
    intent.putExtra(KEY_ENTRANCE, entrance);
    context.startActivity(intent);
  }

  /**
   * setContentView must come before initViews, which looks the views up, and initViews before
   * initBilling and initListener, which both use those views.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upgrade_v2);
    Intent intent = getIntent();
    if (intent != null) {
      entrance = intent.getIntExtra(KEY_ENTRANCE, -1);
    }
    initViews();
    initBilling();
    initListener();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Passes the same listener object back to the pay service during teardown.
    SubsPayManager.getPayService().bindListener(this, purchaseListener);
    // Close is reported once per instance, while the show event in onStart fires on every start, so
    // one close can follow several shows.
    ReportManager.getInstance().getPurchaseEventSink().onPlanStatusEvent(entrance, payType, PurchasePlan.ofCurrentPlan());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Fires on every start, including returns from the web pages or the purchase flow.
    ReportManager.getInstance().getPurchaseEventSink().onPlanActionEvent(entrance, payType, PurchasePlan.ofCurrentPlan());
  }

  /**
   * Inner class so its callbacks can reach this activity's views, entrance and payType.
   */
  private class PurchaseListener extends DelegatingPayListener {

    @Override
    public void onPurchaseSucceeded(final IPurchase purchase) {
      // A null purchase is ignored and the screen stays open.
      if (purchase != null) {
        // 关闭当前activity
        final Activity activity = UpgradeActivity.this;
        // finish only schedules the close, so the activity can still serve as the context for
        // starting the status screen.
        activity.finish();
        PayStatusActivity.startPayStatusLegacy(activity, entrance, payType, purchase);
      }
    }

    @Override
    public void onProductsLoaded(final List<Product> skuList) {
      // Only a list of exactly one product is handled; a null, empty or larger list leaves the
      // price text as it was.
      if (!CollectionUtils.isEmpty(skuList) && skuList.size() == 1) {
        Product goodInfo = SubsPayManager.getPayService()
            .findProduct(skuList, GoodsPlanManager.getInstance().getYearlyGoods());
        if (goodInfo != null) {
          final Resources resources = BaseApp.getInstance().getResources();
          // Unlike updatePriceText, this text uses the product's own id and price string,
          // separated by spaces, with per_year appended directly.
          final String priceText =
              resources.getString(R.string.then) + " " + goodInfo.getProductId() + " "
              + goodInfo.getPrice() + resources.getString(R.string.per_year);
          tvYearGood.setText(priceText);
        }
      }
    }
  }
}
