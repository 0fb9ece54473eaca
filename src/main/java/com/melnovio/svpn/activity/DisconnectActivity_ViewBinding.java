/*
 * Binds DisconnectActivity's action bar, region, label, ad container and connect-time views to its
 * fields and sends confirm taps to its onClick. The confirm view is held privately so unbind can
 * remove its listener. unbind nulls the fields and throws on a second call.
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

public class DisconnectActivity_ViewBinding implements Unbinder {
  private DisconnectActivity target;
  
  private View viewConfirm;
  
  @UiThread
  public DisconnectActivity_ViewBinding(DisconnectActivity target) {
    // The decor view is the search root, so the content view must be set before binding.
    this(target, target.getWindow().getDecorView());
  }
  
  @UiThread
  public DisconnectActivity_ViewBinding(final DisconnectActivity target, View source) {
    this.target = target;
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.ivRegion = Utils.findRequiredViewAsType(source, R.id.iv_region, "field 'ivRegion'", ImageView.class);
    target.tvRegionName = Utils.findRequiredViewAsType(source, R.id.tv_region_name, "field 'tvRegionName'", TextView.class);
    target.flResult = Utils.findRequiredViewAsType(source, R.id.fl_result, "field 'flResult'", FrameLayout.class);
    target.tvConnectTime = Utils.findRequiredViewAsType(source, R.id.tv_connect_time, "field 'tvConnectTime'", TextView.class);
    // The confirm button has no activity field and is bound only for its click, so the private
    // viewConfirm is what unbind later clears.
    View view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'onClick'");
    this.viewConfirm = view;
    // Debounced, so a quick double tap finishes the activity through onClick only once.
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
    DisconnectActivity disconnectActivity = this.target;
    if (disconnectActivity != null) {
      // Once target is null, any repeated unbind reaches the exception below.
      this.target = null;
      disconnectActivity.tikActionBar = null;
      disconnectActivity.ivRegion = null;
      disconnectActivity.tvRegionName = null;
      disconnectActivity.flResult = null;
      disconnectActivity.tvConnectTime = null;
      this.viewConfirm.setOnClickListener(null);
      this.viewConfirm = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
