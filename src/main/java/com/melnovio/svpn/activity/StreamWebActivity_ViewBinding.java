/*
 * Binds StreamWebActivity's title, web content container, system-fit view, refresh and timer views
 * and error views through ButterKnife. Clicks on the back view go to onBackClick with the clicked
 * view. unbind clears these fields and the back listener, and may be called only once.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class StreamWebActivity_ViewBinding implements Unbinder {
  private StreamWebActivity target;

  private View backView;

  @UiThread
  public StreamWebActivity_ViewBinding(StreamWebActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StreamWebActivity_ViewBinding(final StreamWebActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.web_content, "field 'content'", ViewGroup.class);
    // Looked up without a type, so only the view's presence is checked and the fields stay plain
    // View.
    target.fitSys = Utils.findRequiredView(source, R.id.fit_sys, "field 'fitSys'");
    target.refresh = Utils.findRequiredView(source, R.id.iv_refresh, "field 'refresh'");
    target.timer = Utils.findRequiredView(source, R.id.iv_timer, "field 'timer'");
    target.errorRoot = Utils.findRequiredView(source, R.id.web_error_root, "field 'errorRoot'");
    target.errorText = Utils.findRequiredViewAsType(source, R.id.web_error_text, "field 'errorText'", TextView.class);
    // The back view has no field; backView is kept only so unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.back, "method 'onBackClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StreamWebActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.content = null;
    target.fitSys = null;
    target.refresh = null;
    target.timer = null;
    target.errorRoot = null;
    target.errorText = null;

    backView.setOnClickListener(null);
    backView = null;
  }
}
