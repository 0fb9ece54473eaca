/*
 * Wires the navigation panel's child views into a MainNav instance and routes their taps to its
 * handler methods, then undoes all of it in unbind. The constructor looks up each id under the
 * source view and writes typed references into MainNav's fields. For each clickable row it also
 * keeps the raw view in a private field and attaches a debounced listener that calls the matching
 * method. unbind relies on those private fields to detach every listener, so it must run at most
 * once, after the constructor has finished.
 */
package com.melnovio.svpn.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class MainNav_ViewBinding implements Unbinder {
  /**
   * The bound panel; non-null from construction until unbind, and unbind treats a null here as a
   * second call.
   */
  private MainNav target;

  /**
   * This and the following View fields hold each view that got a click listener, whether or not
   * MainNav also has a field for it, so unbind can remove the listener later.
   */
  private View navHelpView;

  private View navAboutView;

  private View navPremiumView;

  private View upgradePremiumView;

  private View navRestoreView;

  private View navDevciesView;

  private View killSwitchView;

  private View navProtocolView;

  private View navTiktokView;

  private View navTgView;

  private View navShareView;

  private View shareV2View;

  private View tgV2View;

  private View findUsView;

  private View feedbackView;

  private View accountView;

  private View rawUserInfoView;

  private View redeemView;

  private View proxyView;

  /**
   * For when MainNav is itself the root of the views being bound: the panel serves as both the
   * target and the view tree searched for ids.
   */
  @UiThread
  public MainNav_ViewBinding(MainNav target) {
    this(target, target);
  }

  /**
   * Any id missing under source makes the lookup throw IllegalStateException naming the field or
   * method, and a view of the wrong class fails the cast the same way, so the layout and MainNav's
   * fields must stay in step.
   */
  @UiThread
  public MainNav_ViewBinding(final MainNav target, View source) {
    this.target = target;

    // Fields with no click handler are found and cast in one call and never get a listener.
    target.mIvNavUser = Utils.findRequiredViewAsType(source, R.id.iv_nav_user, "field 'mIvNavUser'", ImageView.class);
    target.mTvNavName = Utils.findRequiredViewAsType(source, R.id.tv_nav_name, "field 'mTvNavName'", TextView.class);
    // Reused scratch variable: each clickable row is looked up once, cast into MainNav's field if
    // it has one, saved in this class's own field, and given its listener.
    View view;
    view = Utils.findRequiredView(source, R.id.ll_nav_help, "field 'mLlNavHelp' and method 'onMLlNavHelpClicked'");
    target.mLlNavHelp = Utils.castView(view, R.id.ll_nav_help, "field 'mLlNavHelp'", LinearLayout.class);
    navHelpView = view;
    // A debounced listener drops a quick repeat tap instead of calling the handler twice; the
    // anonymous class holds the final target, which is why unbind must detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMLlNavHelpClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_about, "field 'mLlNavAbout' and method 'onMLlNavAboutClicked'");
    target.mLlNavAbout = Utils.castView(view, R.id.ll_nav_about, "field 'mLlNavAbout'", LinearLayout.class);
    navAboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMLlNavAboutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_premium, "field 'llNavPremium' and method 'onMLlNavPremiumClicked'");
    target.llNavPremium = Utils.castView(view, R.id.ll_nav_premium, "field 'llNavPremium'", LinearLayout.class);
    navPremiumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMLlNavPremiumClicked();
      }
    });
    // Plain View with no listener, so unbind only nulls the field and has nothing to detach.
    target.viewPremium = Utils.findRequiredView(source, R.id.view_premium, "field 'viewPremium'");
    view = Utils.findRequiredView(source, R.id.ll_upgrade_premium, "field 'llUpgradePremium' and method 'onLlUpgradePremiumClicked'");
    target.llUpgradePremium = Utils.castView(view, R.id.ll_upgrade_premium, "field 'llUpgradePremium'", LinearLayout.class);
    upgradePremiumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLlUpgradePremiumClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_restore, "field 'llNavRestore' and method 'onLlNavRestoreClicked'");
    target.llNavRestore = Utils.castView(view, R.id.ll_nav_restore, "field 'llNavRestore'", LinearLayout.class);
    navRestoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLlNavRestoreClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_devcies, "field 'llNavDevcies' and method 'onLlNavDevciesClicked'");
    target.llNavDevcies = Utils.castView(view, R.id.ll_nav_devcies, "field 'llNavDevcies'", LinearLayout.class);
    navDevciesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLlNavDevciesClicked();
      }
    });
    target.viewNavRestore = Utils.findRequiredView(source, R.id.view_nav_restore, "field 'viewNavRestore'");
    view = Utils.findRequiredView(source, R.id.ll_kill_switch, "field 'llKillSwitch' and method 'onLlKillSwitchClicked'");
    target.llKillSwitch = Utils.castView(view, R.id.ll_kill_switch, "field 'llKillSwitch'", LinearLayout.class);
    killSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLlKillSwitchClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_protocol, "field 'llNavProtocol' and method 'onLlNavProtocolClicked'");
    target.llNavProtocol = Utils.castView(view, R.id.ll_nav_protocol, "field 'llNavProtocol'", LinearLayout.class);
    navProtocolView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLlNavProtocolClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_tiktok, "field 'llNavTiktok' and method 'onMLlNavTiktokClicked'");
    target.llNavTiktok = Utils.castView(view, R.id.ll_nav_tiktok, "field 'llNavTiktok'", LinearLayout.class);
    navTiktokView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMLlNavTiktokClicked();
      }
    });
    target.newShareNav = Utils.findRequiredViewAsType(source, R.id.group_new_share_nav, "field 'newShareNav'", ViewGroup.class);
    // Cast to ViewGroup rather than LinearLayout, so the layout may give this row any container
    // type; generalNavShare below follows the same rule.
    view = Utils.findRequiredView(source, R.id.ll_nav_tg, "field 'generalNavTg' and method 'onJoinTgClick'");
    target.generalNavTg = Utils.castView(view, R.id.ll_nav_tg, "field 'generalNavTg'", ViewGroup.class);
    navTgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onJoinTgClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_share, "field 'generalNavShare' and method 'onMLlNavShareClicked'");
    target.generalNavShare = Utils.castView(view, R.id.ll_nav_share, "field 'generalNavShare'", ViewGroup.class);
    navShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMLlNavShareClicked();
      }
    });
    target.generalNavTgLine = Utils.findRequiredView(source, R.id.ll_nav_tg_line, "field 'generalNavTgLine'");
    // From here on, rows have only a click handler and no MainNav field: the view is kept solely
    // in this class so its listener can be removed.
    view = Utils.findRequiredView(source, R.id.ll_nav_share_v2, "method 'onShareV2Click'");
    shareV2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareV2Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_tg_v2, "method 'onJsonTgV2Click'");
    tgV2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onJsonTgV2Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_find_us, "method 'onFindUsClick'");
    findUsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFindUsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_feedback, "method 'onMLlNavFeedbackClicked'");
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMLlNavFeedbackClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_account, "method 'onViewClicked'");
    accountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_raw_user_info, "method 'onCopyUserInfo'");
    rawUserInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCopyUserInfo();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_redeem, "method 'onLlRedeemClicked'");
    redeemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLlRedeemClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_nav_proxy, "method 'onAppProxyClicked'");
    proxyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAppProxyClicked();
      }
    });
  }

  /**
   * Releases the panel: target is cleared before anything else, so a second call finds null and
   * throws instead of touching views already released.
   */
  @Override
  @CallSuper
  public void unbind() {
    MainNav target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every MainNav field set in the constructor so the panel no longer points at these
    // views; the click-only rows had no field and need no entry here.
    target.mIvNavUser = null;
    target.mTvNavName = null;
    target.mLlNavHelp = null;
    target.mLlNavAbout = null;
    target.llNavPremium = null;
    target.viewPremium = null;
    target.llUpgradePremium = null;
    target.llNavRestore = null;
    target.llNavDevcies = null;
    target.viewNavRestore = null;
    target.llKillSwitch = null;
    target.llNavProtocol = null;
    target.llNavTiktok = null;
    target.newShareNav = null;
    target.generalNavTg = null;
    target.generalNavShare = null;
    target.generalNavTgLine = null;

    // Each listener is detached before the reference is dropped; otherwise the views would keep
    // calling into a panel whose fields are now null.
    navHelpView.setOnClickListener(null);
    navHelpView = null;
    navAboutView.setOnClickListener(null);
    navAboutView = null;
    navPremiumView.setOnClickListener(null);
    navPremiumView = null;
    upgradePremiumView.setOnClickListener(null);
    upgradePremiumView = null;
    navRestoreView.setOnClickListener(null);
    navRestoreView = null;
    navDevciesView.setOnClickListener(null);
    navDevciesView = null;
    killSwitchView.setOnClickListener(null);
    killSwitchView = null;
    navProtocolView.setOnClickListener(null);
    navProtocolView = null;
    navTiktokView.setOnClickListener(null);
    navTiktokView = null;
    navTgView.setOnClickListener(null);
    navTgView = null;
    navShareView.setOnClickListener(null);
    navShareView = null;
    shareV2View.setOnClickListener(null);
    shareV2View = null;
    tgV2View.setOnClickListener(null);
    tgV2View = null;
    findUsView.setOnClickListener(null);
    findUsView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
    accountView.setOnClickListener(null);
    accountView = null;
    rawUserInfoView.setOnClickListener(null);
    rawUserInfoView = null;
    redeemView.setOnClickListener(null);
    redeemView = null;
    proxyView.setOnClickListener(null);
    proxyView = null;
  }
}
