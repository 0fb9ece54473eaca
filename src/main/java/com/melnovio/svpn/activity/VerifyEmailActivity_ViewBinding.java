/*
 * Connects VerifyEmailActivity's annotated fields and click methods to views in a layout and
 * undoes that in unbind. The constructor looks up each required view by id and assigns it to the
 * activity's field; for the three clickable views it also installs a listener that calls the
 * matching activity method and keeps the view so unbind can remove it. unbind may run only once:
 * it nulls the target first, clears the fields, then detaches the listeners.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.melnovio.common.view.UserButton;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class VerifyEmailActivity_ViewBinding implements Unbinder {
  private VerifyEmailActivity target;

  private View btnVerifyView;

  private View btnVerifyLaterView;

  private View tvResendView;

  @UiThread
  public VerifyEmailActivity_ViewBinding(VerifyEmailActivity target) {
    // Without an explicit root, lookups search the activity window's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VerifyEmailActivity_ViewBinding(final VerifyEmailActivity target, View source) {
    this.target = target;

    // Required lookup; the quoted text names the field and method this view serves.
    target.tvEmail = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'tvEmail'", TextView.class);
    View view;
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_verify, "field 'btnVerify' and method 'onBtnVerifyClicked'");
    target.btnVerify = butterknife.internal.Utils.castView(view, R.id.btn_verify, "field 'btnVerify'", UserButton.class);
    // Kept only so unbind can remove the listener later.
    btnVerifyView = view;
    // The anonymous listener captures target, so it holds the activity until unbind clears it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnVerifyClicked();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_verify_later, "field 'btnVerifyLater' and method 'onBtnVerifyLaterClicked'");
    target.btnVerifyLater = butterknife.internal.Utils.castView(view, R.id.btn_verify_later, "field 'btnVerifyLater'", UserButton.class);
    btnVerifyLaterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnVerifyLaterClicked();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.tv_resend, "field 'tvResend' and method 'onTvResendClicked'");
    target.tvResend = butterknife.internal.Utils.castView(view, R.id.tv_resend, "field 'tvResend'", TextView.class);
    tvResendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvResendClicked();
      }
    });
    // Bound without a click handler; its left click is set in the activity's onCreate.
    target.actionBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.actionbar, "field 'actionBar'", TikActionBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VerifyEmailActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvEmail = null;
    target.btnVerify = null;
    target.btnVerifyLater = null;
    target.tvResend = null;
    target.actionBar = null;

    // Listeners go last, after the fields; dropping them releases the anonymous classes' hold on
    // the activity.
    btnVerifyView.setOnClickListener(null);
    btnVerifyView = null;
    btnVerifyLaterView.setOnClickListener(null);
    btnVerifyLaterView = null;
    tvResendView.setOnClickListener(null);
    tvResendView = null;
  }
}
