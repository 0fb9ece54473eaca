/*
 * Binds SettingActivity's views with ButterKnife. The constructor looks up each view by id under a
 * root view, stores it in the activity's fields, and attaches debounced click listeners that call
 * the activity's handler methods. The eight private View fields keep the clickable views so that
 * unbind can detach their listeners after it clears the activity's fields. The constructor needs
 * the layout to be in place already, and unbind may run only once.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null marks the bindings as cleared.
   */
  private SettingActivity target;

  /**
   * The views saved from here down are kept only so unbind can remove their click listeners. Three
   * of them (device info, language, checking env) have no matching field in the activity.
   */
  private View rlAboutView;

  private View ivDnsSelectView;

  private View ivShowLinesView;

  private View ivExperimentCoreView;

  private View groupDelAccountView;

  private View groupDeviceInfoView;

  private View rlLanguageView;

  private View groupCheckingEnvView;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: it is found once, cast into the field, saved for unbind,
    // then given a listener.
    View view;
    // findRequiredViewAsType throws when the id is absent or the view has a different type; the
    // quoted text names the field in that error.
    target.tvAbout = Utils.findRequiredViewAsType(source, R.id.tv_about, "field 'tvAbout'", TextView.class);
    target.tvVersionName = Utils.findRequiredViewAsType(source, R.id.tv_version_name, "field 'tvVersionName'", TextView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    // For a view that is both a field and a click target, the view is found untyped first. The
    // same instance then serves the cast field and the listener.
    view = Utils.findRequiredView(source, R.id.rl_about, "field 'rlAbout' and method 'onRlAboutClicked'");
    target.rlAbout = Utils.castView(view, R.id.rl_about, "field 'rlAbout'", RelativeLayout.class);
    rlAboutView = view;
    // DebouncingOnClickListener drops a click that arrives before it re-enables on the main
    // thread, so a double tap calls onRlAboutClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRlAboutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_dns_select, "field 'ivDnsSelect' and method 'onViewClicked'");
    target.ivDnsSelect = Utils.castView(view, R.id.iv_dns_select, "field 'ivDnsSelect'", ImageView.class);
    ivDnsSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_show_lines, "field 'ivShowLines' and method 'onShowLinesClicked'");
    target.ivShowLines = Utils.castView(view, R.id.iv_show_lines, "field 'ivShowLines'", ImageView.class);
    ivShowLinesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowLinesClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_experiment_core, "field 'ivExperimentCore' and method 'onExperimentCoreClicked'");
    target.ivExperimentCore = Utils.castView(view, R.id.iv_experiment_core, "field 'ivExperimentCore'", ImageView.class);
    ivExperimentCoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onExperimentCoreClicked();
      }
    });
    target.tvShowAd = Utils.findRequiredViewAsType(source, R.id.tv_show_ad, "field 'tvShowAd'", TextView.class);
    target.ivShowAd = Utils.findRequiredViewAsType(source, R.id.iv_show_ad, "field 'ivShowAd'", ImageView.class);
    target.ivTestTrojan = Utils.findRequiredViewAsType(source, R.id.iv__test_trojan, "field 'ivTestTrojan'", ImageView.class);
    target.rlAd = Utils.findRequiredViewAsType(source, R.id.rl_ad, "field 'rlAd'", RelativeLayout.class);
    target.rlTestTrojan = Utils.findRequiredViewAsType(source, R.id.rl_test_trojan, "field 'rlTestTrojan'", RelativeLayout.class);
    target.rlSmartun = Utils.findRequiredViewAsType(source, R.id.rl_smartun, "field 'rlSmartun'", RelativeLayout.class);
    target.ivTestServer = Utils.findRequiredViewAsType(source, R.id.iv_test_server, "field 'ivTestServer'", ImageView.class);
    target.rlTestServer = Utils.findRequiredViewAsType(source, R.id.rl_test_server, "field 'rlTestServer'", RelativeLayout.class);
    target.tvLanguageSelect = Utils.findRequiredViewAsType(source, R.id.tv_language_select, "field 'tvLanguageSelect'", TextView.class);
    target.rlChangeServer = Utils.findRequiredViewAsType(source, R.id.rl_change_server, "field 'rlChangeServer'", RelativeLayout.class);
    target.etServer = Utils.findRequiredViewAsType(source, R.id.et_server, "field 'etServer'", EditText.class);
    // The id rl_delete_account is bound to groupDelAccount as a ViewGroup, so any container type
    // in the layout passes the cast.
    view = Utils.findRequiredView(source, R.id.rl_delete_account, "field 'groupDelAccount' and method 'onRlDelAccountClicked'");
    target.groupDelAccount = Utils.castView(view, R.id.rl_delete_account, "field 'groupDelAccount'", ViewGroup.class);
    groupDelAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRlDelAccountClicked();
      }
    });
    target.tvDeviceInfo = Utils.findRequiredViewAsType(source, R.id.tv_device_info, "field 'tvDeviceInfo'", TextView.class);
    // This is a listener-only binding with no field in the activity; groupDeviceInfoView exists so
    // unbind can reach the view.
    view = Utils.findRequiredView(source, R.id.group_device_info, "method 'onDeviceInfoClick'");
    groupDeviceInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeviceInfoClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_language, "method 'onLanguageClicked'");
    rlLanguageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLanguageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.group_checking_env, "method 'onEnvironmentCheckingClicked'");
    groupCheckingEnvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnvironmentCheckingClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local and nulled first, so a second unbind throws instead of touching the views
    // again.
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this block the activity holds no bound views; its code sees null if it reads these
    // fields later.
    target.tvAbout = null;
    target.tvVersionName = null;
    target.ivRight = null;
    target.rlAbout = null;
    target.ivDnsSelect = null;
    target.ivShowLines = null;
    target.ivExperimentCore = null;
    target.tvShowAd = null;
    target.ivShowAd = null;
    target.ivTestTrojan = null;
    target.rlAd = null;
    target.rlTestTrojan = null;
    target.rlSmartun = null;
    target.ivTestServer = null;
    target.rlTestServer = null;
    target.tvLanguageSelect = null;
    target.rlChangeServer = null;
    target.etServer = null;
    target.groupDelAccount = null;
    target.tvDeviceInfo = null;

    // Removing the listeners stops the views from referencing the activity through the captured
    // target.
    rlAboutView.setOnClickListener(null);
    rlAboutView = null;
    ivDnsSelectView.setOnClickListener(null);
    ivDnsSelectView = null;
    ivShowLinesView.setOnClickListener(null);
    ivShowLinesView = null;
    ivExperimentCoreView.setOnClickListener(null);
    ivExperimentCoreView = null;
    groupDelAccountView.setOnClickListener(null);
    groupDelAccountView = null;
    groupDeviceInfoView.setOnClickListener(null);
    groupDeviceInfoView = null;
    rlLanguageView.setOnClickListener(null);
    rlLanguageView = null;
    groupCheckingEnvView.setOnClickListener(null);
    groupCheckingEnvView = null;
  }
}
