/*
 * Connects SupportSubmitActivity's six view fields to views found under a root view, and routes
 * the submit button's clicks to the activity's `onClick`. `unbind` clears these references again.
 * Each required lookup fails at bind time if the id is missing or has the wrong type. The submit
 * listener is ButterKnife's debouncing listener, which suppresses rapid repeated clicks; a later
 * tap can still start another request.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class SupportSubmitActivity_ViewBinding implements Unbinder {
  private SupportSubmitActivity target;

  private View viewSubmit;

  @UiThread
  public SupportSubmitActivity_ViewBinding(SupportSubmitActivity target) {
    // With no root given, views are looked up in the window's decor view, which requires the
    // layout to have been set already.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SupportSubmitActivity_ViewBinding(final SupportSubmitActivity target, View source) {
    this.target = target;

    View view;
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email_addr, "field 'etEmail'", EditText.class);
    target.etInput = Utils.findRequiredViewAsType(source, R.id.et_content_input, "field 'etInput'", EditText.class);
    target.tvEmailHint = Utils.findRequiredViewAsType(source, R.id.tv_email_hint, "field 'tvEmailHint'", TextView.class);
    target.tvInputError = Utils.findRequiredViewAsType(source, R.id.tv_input_error, "field 'tvInputError'", TextView.class);
    target.ctvInputCount = Utils.findRequiredViewAsType(source, R.id.ctv_input_count, "field 'ctvInputCount'", CheckedTextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    // Only the submit button is kept in a field, because it is the one view whose listener
    // `unbind` must detach.
    view = Utils.findRequiredView(source, R.id.tv_submit, "method 'onClick'");
    viewSubmit = view;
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
    SupportSubmitActivity target = this.target;
    // Calling `unbind` twice throws, because the first call nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEmail = null;
    target.etInput = null;
    target.tvEmailHint = null;
    target.tvInputError = null;
    target.ctvInputCount = null;
    target.scrollView = null;

    // Detaching the listener drops its hidden reference to the activity held through the final
    // `target`.
    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
  }
}
