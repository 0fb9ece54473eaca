/*
 * Binds UpgradeVipDialog's fields and click handlers to views in its layout and later releases
 * them. The constructor looks up each required view by id, casts it into the dialog field, and for
 * the four clickable views attaches a debouncing listener that forwards to the matching dialog
 * method. Those four views are also kept here so unbind can detach their listeners after nulling
 * the dialog's fields. unbind may run only once per constructed binding.
 */
package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class UpgradeVipDialog_ViewBinding implements Unbinder {

  /**
   * Non-null from construction until unbind; a null value marks the bindings as already cleared.
   */
  private UpgradeVipDialog target;

  /**
   * The four clickable views are kept so unbind can remove their listeners.
   */
  private View view2131362691;

  private View view2131363043;

  private View view2131363040;

  private View view2131363357;

  @UiThread
  public UpgradeVipDialog_ViewBinding(final UpgradeVipDialog dialog, final View source) {
    target = dialog;

    View view;
    // findRequiredView fails when the layout lacks the id, and the description string names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onIvCloseClicked'");
    dialog.ivClose = Utils.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
    view2131362691 = view;
    // The debouncing listener drops rapid repeat clicks before forwarding to the dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(final View v) {
        dialog.onIvCloseClicked();
      }
    });
    // Views without a click handler are fetched and cast in one step and are not stored here.
    dialog.tvUpgradeRecommend = Utils.findRequiredViewAsType(source, R.id.tv_upgrade_recommend, "field 'tvUpgradeRecommend'", TextView.class);
    dialog.tvRecommendTips = Utils.findRequiredViewAsType(source, R.id.tv_recommend_tips, "field 'tvRecommendTips'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_recommend, "field 'rlRecommend' and method 'onRlRecommendClicked'");
    dialog.rlRecommend = Utils.castView(view, R.id.rl_recommend, "field 'rlRecommend'", RelativeLayout.class);
    view2131363043 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(final View v) {
        dialog.onRlRecommendClicked();
      }
    });
    dialog.tvUpgradeMonth = Utils.findRequiredViewAsType(source, R.id.tv_upgrade_month, "field 'tvUpgradeMonth'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_month, "field 'rlMonth' and method 'onRlMonthClicked'");
    dialog.rlMonth = Utils.castView(view, R.id.rl_month, "field 'rlMonth'", RelativeLayout.class);
    view2131363040 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(final View v) {
        dialog.onRlMonthClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_upgrade, "field 'tvUpgrade' and method 'onTvUpgradeClicked'");
    dialog.tvUpgrade = Utils.castView(view, R.id.tv_upgrade, "field 'tvUpgrade'", TextView.class);
    view2131363357 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(final View v) {
        dialog.onTvUpgradeClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpgradeVipDialog dialog = target;
    // A second unbind call throws instead of clearing twice.
    if (dialog == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    dialog.ivClose = null;
    dialog.tvUpgradeRecommend = null;
    dialog.tvRecommendTips = null;
    dialog.rlRecommend = null;
    dialog.tvUpgradeMonth = null;
    dialog.rlMonth = null;
    dialog.tvUpgrade = null;

    // Removing the listeners stops the views from calling back into the dialog after unbinding.
    view2131362691.setOnClickListener(null);
    view2131362691 = null;
    view2131363043.setOnClickListener(null);
    view2131363043 = null;
    view2131363040.setOnClickListener(null);
    view2131363040 = null;
    view2131363357.setOnClickListener(null);
    view2131363357 = null;
  }
}
