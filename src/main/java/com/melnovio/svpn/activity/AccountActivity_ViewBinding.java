/*
 * Attaches an AccountActivity's views and click handlers to its fields through ButterKnife's
 * Unbinder contract, and detaches them again. The one-argument constructor searches the activity's
 * window decor view, and the two-argument one searches any given root. It fills each field and
 * wires six click listeners to the activity's handler methods. The six clicked views are also kept
 * in private fields, because unbind needs them to remove the listeners after the activity's own
 * fields have been nulled; unbind may run only once per binding.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.SettingItem;

public class AccountActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value here marks the binding as already
   * released.
   */
  private AccountActivity target;
  
  /**
   * Each of these fields holds the view behind one click listener, so unbind can still detach the
   * listener after the matching field on target has been nulled.
   */
  private View viewRenewMember;
  
  private View viewPurchaseHistory;
  
  private View viewChangePwd;
  
  private View viewLogout;
  
  private View viewBuy;
  
  private View viewAccountStatus;
  
  @UiThread
  public AccountActivity_ViewBinding(AccountActivity target) {
    // The decor view is the search root, so the layout must already be set on the window before
    // this runs.
    this(target, target.getWindow().getDecorView());
  }
  
  @UiThread
  public AccountActivity_ViewBinding(final AccountActivity target, View source) {
    this.target = target;
    // Each required lookup throws if the id is absent under source or the view is not of the
    // requested type; the quoted text names the field in that error.
    target.ivHead = Utils.findRequiredViewAsType(source, R.id.iv_head, "field 'ivHead'", ImageView.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'tvEmail'", TextView.class);
    target.tvAccountTag = Utils.findRequiredViewAsType(source, R.id.tv_account_tag, "field 'tvAccountTag'", TextView.class);
    // Looked up without a type, so this view is assigned as a plain View and gets no click
    // handler.
    target.ivAccountTagQuest = Utils.findRequiredView(source, R.id.iv_account_quest, "field 'ivAccountTagQuest'");
    // The view is found once and used for both the typed field and the listener, so the field and
    // the listener always refer to the same view.
    View view = Utils.findRequiredView(source, R.id.tv_renew_member, "field 'tvRenewMember' and method 'onViewClicked'");
    target.tvRenewMember = Utils.castView(view, R.id.tv_renew_member, "field 'tvRenewMember'", TextView.class);
    viewRenewMember = view;
    // The debouncing listener drops a second tap that arrives before the first has been handled,
    // so one quick double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onViewClicked();
          }
        });
    // The local variable is reused for each clickable view, and its value is saved into a
    // dedicated field before being reassigned; without that, unbind could not reach the earlier
    // views.
    view = Utils.findRequiredView(source, R.id.st_purchase_history, "field 'stPurchaseHistory' and method 'onStPurchaseHistoryClicked'");
    target.stPurchaseHistory = Utils.castView(view, R.id.st_purchase_history, "field 'stPurchaseHistory'", SettingItem.class);
    viewPurchaseHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onStPurchaseHistoryClicked();
          }
        });
    view = Utils.findRequiredView(source, R.id.st_change_pwd, "field 'stChangePwd' and method 'onStChangePwdClicked'");
    target.stChangePwd = Utils.castView(view, R.id.st_change_pwd, "field 'stChangePwd'", SettingItem.class);
    viewChangePwd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onStChangePwdClicked();
          }
        });
    view = Utils.findRequiredView(source, R.id.tv_logout, "field 'tvLogout' and method 'onTvLogoutClicked'");
    target.tvLogout = Utils.castView(view, R.id.tv_logout, "field 'tvLogout'", TextView.class);
    viewLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onTvLogoutClicked();
          }
        });
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    view = Utils.findRequiredView(source, R.id.iv_buy, "field 'ivBuy' and method 'onBuyClicked'");
    target.ivBuy = Utils.castView(view, R.id.iv_buy, "field 'ivBuy'", ImageView.class);
    viewBuy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onBuyClicked();
          }
        });
    view = Utils.findRequiredView(source, R.id.tv_account_status, "field 'tvAccountStatus' and method 'onAccountStatusClicked'");
    target.tvAccountStatus = Utils.castView(view, R.id.tv_account_status, "field 'tvAccountStatus'", TextView.class);
    viewAccountStatus = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onAccountStatusClicked();
          }
        });
    target.llAccountStatus = Utils.findRequiredViewAsType(source, R.id.ll_account_status, "field 'llAccountStatus'", LinearLayout.class);
  }
  
  @Override
  @CallSuper
  public void unbind() {
    // Reads target into a local before clearing it, so the same instance can still be used to null
    // its fields.
    AccountActivity accountActivity = this.target;
    if (accountActivity != null) {
      // Cleared first, so a second unbind call finds null and reaches the exception below.
      this.target = null;
      accountActivity.ivHead = null;
      accountActivity.tvEmail = null;
      accountActivity.tvAccountTag = null;
      accountActivity.ivAccountTagQuest = null;
      accountActivity.tvRenewMember = null;
      accountActivity.stPurchaseHistory = null;
      accountActivity.stChangePwd = null;
      accountActivity.tvLogout = null;
      accountActivity.tikActionBar = null;
      accountActivity.ivBuy = null;
      accountActivity.tvAccountStatus = null;
      accountActivity.llAccountStatus = null;
      // Removing each listener drops the view's reference to the anonymous listener, which holds
      // the activity, so a view that outlives the activity does not keep it reachable.
      this.viewRenewMember.setOnClickListener(null);
      this.viewRenewMember = null;
      this.viewPurchaseHistory.setOnClickListener(null);
      this.viewPurchaseHistory = null;
      this.viewChangePwd.setOnClickListener(null);
      this.viewChangePwd = null;
      this.viewLogout.setOnClickListener(null);
      this.viewLogout = null;
      this.viewBuy.setOnClickListener(null);
      this.viewBuy = null;
      this.viewAccountStatus.setOnClickListener(null);
      this.viewAccountStatus = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
