/*
 * Connects SupportEmailActivity's three view fields to views found under a root view, and routes
 * both copy buttons' clicks to the activity's `onClick`. `unbind` later clears all of these
 * references. Each required lookup fails at bind time if the id is missing or has the wrong type,
 * instead of leaving a null field. Clicks go through ButterKnife's debouncing listener, which
 * suppresses rapid repeated clicks.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class SupportEmailActivity_ViewBinding implements Unbinder {
  private SupportEmailActivity target;

  private View viewCopyReport;

  private View viewCopyEmailAddress;

  @UiThread
  public SupportEmailActivity_ViewBinding(SupportEmailActivity target) {
    // With no root given, views are searched in the activity window's decor view, so
    // `setContentView` must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SupportEmailActivity_ViewBinding(final SupportEmailActivity target, View source) {
    this.target = target;

    View view;
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.tvStep3Email = Utils.findRequiredViewAsType(source, R.id.tv_step3_email, "field 'tvStep3Email'", TextView.class);
    target.tvOfferTips = Utils.findRequiredViewAsType(source, R.id.tv_offer_tips, "field 'tvOfferTips'", TextView.class);
    // The button is kept in a field only so that `unbind` can detach its listener later.
    view = Utils.findRequiredView(source, R.id.tv_copy_report, "method 'onClick'");
    viewCopyReport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_copy_email_address, "method 'onClick'");
    viewCopyEmailAddress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SupportEmailActivity target = this.target;
    // A second call to `unbind` throws, because the target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tikActionBar = null;
    target.tvStep3Email = null;
    target.tvOfferTips = null;

    // Removing the listeners drops the anonymous classes' references to the activity, so the views
    // no longer keep it reachable.
    viewCopyReport.setOnClickListener(null);
    viewCopyReport = null;
    viewCopyEmailAddress.setOnClickListener(null);
    viewCopyEmailAddress = null;
  }
}
