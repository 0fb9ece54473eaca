/*
 * Offers a choice between monthly and yearly plans in a dialog and launches the chosen purchase.
 * After ButterKnife binds the views, loadPrices requests price info, delivers it one second later
 * on the main thread, and fills the three price texts; on failure it fills only still-empty texts
 * from app config fallbacks. The "dialog_tag" argument decides which analytics event the buy
 * button logs, and monthSelected, toggled by the two plan rows, decides which goods are bought.
 * purchaseListener is registered in onCreate; on success it opens the pay status screen and
 * dismisses the dialog, and a two-product list refreshes the prices.
 */
package com.melnovio.svpn.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseDialogFragment;
import com.melnovio.common.pay.DelegatingPayListener;
import com.melnovio.common.pay.GoodsPlanManager;
import com.melnovio.common.pay.IPurchase;
import com.melnovio.common.pay.Product;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.svpn.R;
import com.melnovio.svpn.activity.PayStatusActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.annotation.SuppressLint;
import com.melnovio.common.api.error.ErrorInfo;
import com.melnovio.common.api.error.OnError;

/**
 * 升级会员弹窗
 */
@Deprecated
public class UpgradeVipDialog extends BaseDialogFragment {

  /**
   * Log tag for errors caught in onProductsLoaded.
   */
  final String className = getClass().getSimpleName();

  /**
   * Package-visible so the binding class can assign and clear these fields directly.
   */
  @BindView(R.id.iv_close) ImageView ivClose;
  @BindView(R.id.tv_upgrade_recommend) TextView tvUpgradeRecommend;
  @BindView(R.id.tv_recommend_tips) TextView tvRecommendTips;
  @BindView(R.id.rl_recommend) RelativeLayout rlRecommend;
  @BindView(R.id.tv_upgrade_month) TextView tvUpgradeMonth;
  @BindView(R.id.rl_month) RelativeLayout rlMonth;
  @BindView(R.id.tv_upgrade) TextView tvUpgrade;
  /**
   * Registered in onCreate and passed back to the pay service in onDestroy.
   */
  private final PurchaseListener purchaseListener = new PurchaseListener();

  /**
   * 默认是年内选中
   */
  boolean monthSelected;

  /**
   * A "dialog_tag" argument containing the digits of UPGRADE_TAG selects it; any other value,
   * including an empty one, selects RENEW_TAG.
   */
  private static final int UPGRADE_TAG = 1000;
  private static final int RENEW_TAG = 2000;
  /**
   * Stays 0 when the dialog has no arguments, which onTvUpgradeClicked treats the same as the
   * renew case.
   */
  int dialogTag ;

  @SuppressLint("StringFormatInvalid")
  private void loadPrices() {
    // The result is delayed one second onto the main thread and tied to this fragment's lifecycle
    // through RxLife, so the callbacks can write to the views.
    GoodsPlanManager.getInstance().loadPriceInfo((Activity) getContext(), false, 23)
        .delay(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
        .as(com.rxjava.rxlife.RxLife.as(this))
        .subscribe(this::showPrices, (OnError) this::updateFallbackPrices);
    // The tag is resolved right after subscribing; the delayed callbacks do not read it.
    if (getArguments() != null) {
      String title = getArguments().getString("dialog_tag", "");
      LogUtils.i("dialog tag = " + title);
      if (title.contains(String.valueOf(UPGRADE_TAG))) {
        dialogTag = UPGRADE_TAG;
      } else {
        dialogTag = RENEW_TAG;
      }
    }
  }

  /**
   * Copies the three prebuilt spans straight into their views.
   */
  private void showPrices(GoodsPlanManager.PriceInfo priceInfo) throws Exception {
    tvUpgradeMonth.setText(priceInfo.monthlySpan);
    tvUpgradeRecommend.setText(priceInfo.priceSpan);
    tvRecommendTips.setText(priceInfo.tipsSpan);
  }

  /**
   * Only empty views are filled, so prices already shown by onProductsLoaded are kept; example:
   * month "4.99" and year empty give the month format with 4.99 in both month texts and the year
   * format with "--" in the tips.
   */
  private void updateFallbackPrices(final ErrorInfo error) throws Exception {
    ToastUtils.showAppMessage(error.getErrorMsg());
    String fallbackYearPrice = AppConfigManager.getInstance()
        .getAppInfo()
        .fallback_gp_sub_year_price_dollar;
    String fallbackMonthPrice = AppConfigManager.getInstance()
        .getAppInfo().fallback_gp_sub_month_price_dollar;
    fallbackYearPrice =
        TextUtils.isEmpty(fallbackYearPrice) ? "--" : fallbackYearPrice;
    fallbackMonthPrice =
        TextUtils.isEmpty(fallbackMonthPrice) ? "--" : fallbackMonthPrice;
    if (TextUtils.isEmpty(tvUpgradeMonth.getText())) {
      tvUpgradeMonth.setText(getString(R.string.n_dollar_per_month, fallbackMonthPrice));
    }
    if (TextUtils.isEmpty(tvUpgradeRecommend.getText())) {
      tvUpgradeRecommend
          .setText(getString(R.string.n_dollar_per_month, fallbackMonthPrice));
      tvRecommendTips
          .setText(getString(R.string.n_dollar_per_year, fallbackYearPrice));
    }
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered against the host activity, before the dialog's view exists.
    SubsPayManager.getPayService().registerListener(getActivity(), purchaseListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    SubsPayManager.getPayService().bindListener(getActivity(), purchaseListener);
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.dialog_upgrade;
  }

  @Override
  protected void initView() {
  }

  @OnClick(R.id.iv_close)
  public void onIvCloseClicked() {
    // Dismissing while allowing state loss still works after the host has saved its state.
    dismissAllowingStateLoss();
  }

  /**
   * Besides swapping the highlight, this greys the tips text and makes the buy button choose the
   * monthly goods.
   */
  @OnClick(R.id.rl_month)
  public void onRlMonthClicked() {
    rlRecommend.setBackgroundResource(R.drawable.bg_upgrade_normal);
    rlMonth.setBackgroundResource(R.drawable.bg_upgrade_selected);
    tvRecommendTips.setTextColor(ResourceUtils.getColor(R.color.color_949494));
    monthSelected = true;
  }

  @OnClick(R.id.rl_recommend)
  public void onRlRecommendClicked() {
    rlRecommend.setBackgroundResource(R.drawable.bg_upgrade_selected);
    rlMonth.setBackgroundResource(R.drawable.bg_upgrade_normal);
    tvRecommendTips.setTextColor(ResourceUtils.getColor(R.color.color_3a59cb));
    monthSelected = false;
  }

  /**
   * Both purchase branches pass -1 for entrance and pay type; only the goods differ, picked by
   * monthSelected.
   */
  @OnClick(R.id.tv_upgrade)
  public void onTvUpgradeClicked() {
    if (dialogTag == UPGRADE_TAG) {
      AnalyticsLogger.getInstance().logEvent("guide_upgrade_buy");
    } else {
      AnalyticsLogger.getInstance().logEvent("guide_renew_buy");
    }
    if (monthSelected) {
      SubsPayManager.getInstance()
          .launchPurchase(
              getActivity(),
              -1,
              -1,
              PurchasePlan.ofCurrentPlan(),
              GoodsPlanManager.getInstance().getMonthlyGoods()
          );
    } else {
      SubsPayManager.getInstance()
          .launchPurchase(
              getActivity(),
              -1,
              -1,
              PurchasePlan.ofCurrentPlan(),
              GoodsPlanManager.getInstance().getYearlyGoods()
          );
    }
  }

  @Override
  public void onViewCreated(@NonNull final View view,
      @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binding must come before loadPrices, since its callbacks write into the bound views.
    ButterKnife.bind(this, view);
    loadPrices();
  }

  private class PurchaseListener extends DelegatingPayListener {

    @Override
    public void onPurchaseSucceeded(final IPurchase purchase) {
      // A null purchase is ignored and the dialog stays open.
      if (purchase == null) {
        return;
      }
      PayStatusActivity.startPayStatusLegacy(getActivity(), -1, -1, purchase);
      dismissAllowingStateLoss();
    }

    @Override
    public void onProductsLoaded(final List<Product> skuList) {
      if (CollectionUtils.isEmpty(skuList)) {
        return;
      }
      // Only a list of exactly two products refreshes the prices; any other size is ignored
      // silently.
      if (skuList.size() != 2) {
        return;
      }
      // Any exception from building or showing the spans is logged under className instead of
      // propagating to the pay service.
      try {
        GoodsPlanManager.PriceInfo bean = GoodsPlanManager.getInstance().buildDisplayPricesDefault(skuList, false, 23);
        tvUpgradeMonth.setText(bean.monthlySpan);
        tvUpgradeRecommend.setText(bean.priceSpan);
        tvRecommendTips.setText(bean.tipsSpan);
      } catch (Exception e) {
        LogUtils.e(className, "onQuerySuccess Error => " + e);
      }
    }
  }
}
