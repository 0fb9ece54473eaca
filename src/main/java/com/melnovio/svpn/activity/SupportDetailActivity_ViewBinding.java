/*
 * Binds SupportDetailActivity's views by id, routes taps on the file and send icons to its
 * onClick, and clears them again in unbind. The constructor looks up each view under the given
 * root and fails when an id is missing. It keeps the two clickable views so unbind can detach
 * their listeners.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class SupportDetailActivity_ViewBinding implements Unbinder {
  private SupportDetailActivity target;

  private View vevent0;

  private View vevent1;

  @UiThread
  public SupportDetailActivity_ViewBinding(SupportDetailActivity target) {
    // This form uses the window's decor view as the root, so the content layout must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SupportDetailActivity_ViewBinding(final SupportDetailActivity target, View source) {
    this.target = target;

    View view;
    target.tvOnline = Utils.findRequiredViewAsType(source, R.id.tv_online, "field 'tvOnline'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_file, "field 'ivFile' and method 'onClick'");
    target.ivFile = Utils.castView(view, R.id.iv_file, "field 'ivFile'", ImageView.class);
    vevent0 = view;
    // DebouncingOnClickListener drops rapid repeat taps before it calls doClick.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.etInput = Utils.findRequiredViewAsType(source, R.id.et_input, "field 'etInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.iv_send, "field 'ivSend' and method 'onClick'");
    target.ivSend = Utils.castView(view, R.id.iv_send, "field 'ivSend'", ImageView.class);
    vevent1 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SupportDetailActivity target = this.target;
    // A second call to unbind throws, because the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvOnline = null;
    target.ivFile = null;
    target.etInput = null;
    target.ivSend = null;
    target.recyclerView = null;

    // Removing the listeners stops the views from holding a reference back to the activity through
    // target.
    vevent0.setOnClickListener(null);
    vevent0 = null;
    vevent1.setOnClickListener(null);
    vevent1 = null;
  }
}
