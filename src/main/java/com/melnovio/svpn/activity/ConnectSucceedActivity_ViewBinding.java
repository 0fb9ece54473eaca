/*
 * Connects ConnectSucceedActivity's region, action bar and ad-container views to its fields, and
 * routes taps on the confirm button to its onClick; unbind undoes both. Lookups throw when a
 * required id is missing, and unbind throws if it runs twice.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class ConnectSucceedActivity_ViewBinding implements Unbinder {
  private ConnectSucceedActivity target;
  
  private View viewConfirm;
  
  @UiThread
  public ConnectSucceedActivity_ViewBinding(ConnectSucceedActivity target) {
    this(target, target.getWindow().getDecorView());
  }
  
  @UiThread
  public ConnectSucceedActivity_ViewBinding(final ConnectSucceedActivity target, View source) {
    this.target = target;
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.ivRegion = Utils.findRequiredViewAsType(source, R.id.iv_region, "field 'ivRegion'", ImageView.class);
    target.tvRegionName = Utils.findRequiredViewAsType(source, R.id.tv_region_name, "field 'tvRegionName'", TextView.class);
    target.flResult = Utils.findRequiredViewAsType(source, R.id.fl_result, "field 'flResult'", FrameLayout.class);
    // The confirm button is bound only for its click handler and has no activity field, so this
    // private field is the only reference unbind can use to remove the listener.
    View view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'onClick'");
    this.viewConfirm = view;
    // Debounced, so a quick double tap calls onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClick();
          }
        });
  }
  
  @Override
  @CallSuper
  public void unbind() {
    ConnectSucceedActivity connectSucceedActivity = this.target;
    if (connectSucceedActivity != null) {
      // Nulling target first marks the binding released for any later call.
      this.target = null;
      connectSucceedActivity.tikActionBar = null;
      connectSucceedActivity.ivRegion = null;
      connectSucceedActivity.tvRegionName = null;
      connectSucceedActivity.flResult = null;
      this.viewConfirm.setOnClickListener(null);
      this.viewConfirm = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
