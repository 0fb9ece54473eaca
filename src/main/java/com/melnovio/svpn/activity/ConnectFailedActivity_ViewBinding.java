/*
 * Binds ConnectFailedActivity's views to its fields, hooks the reconnect button to the activity's
 * onReconnectClicked, and releases both on unbind. The decor-view constructor delegates to the
 * root-view constructor, which throws if any required id is missing or has the wrong type. Only
 * the reconnect view gets a listener, so it is the only view kept in a private field. unbind nulls
 * every field, detaches that listener and throws if it is called a second time.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class ConnectFailedActivity_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and the first unbind; unbind uses null to detect a repeated
   * call.
   */
  private ConnectFailedActivity target;
  
  /**
   * Kept so unbind can remove the click listener after the activity's btnReconnect field has been
   * cleared.
   */
  private View viewReconnect;
  
  @UiThread
  public ConnectFailedActivity_ViewBinding(ConnectFailedActivity target) {
    this(target, target.getWindow().getDecorView());
  }
  
  @UiThread
  public ConnectFailedActivity_ViewBinding(final ConnectFailedActivity target, View source) {
    this.target = target;
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.tvLineName = Utils.findRequiredViewAsType(source, R.id.tv_line_name, "field 'tvLineName'", TextView.class);
    target.flResult = Utils.findRequiredViewAsType(source, R.id.fl_result, "field 'flResult'", FrameLayout.class);
    target.ivRegion = Utils.findRequiredViewAsType(source, R.id.iv_region, "field 'ivRegion'", ImageView.class);
    target.btnMainAction = Utils.findRequiredViewAsType(source, R.id.btn_main_action, "field 'btnMainAction'", TextView.class);
    target.tvMainActionTips = Utils.findRequiredViewAsType(source, R.id.tv_main_action_tips, "field 'tvMainActionTips'", TextView.class);
    // One lookup serves both the typed field and the listener; castView checks that the view is a
    // TextView.
    View view = Utils.findRequiredView(source, R.id.btn_reconnect, "field 'btnReconnect' and method 'onReconnectClicked'");
    target.btnReconnect = Utils.castView(view, R.id.btn_reconnect, "field 'btnReconnect'", TextView.class);
    viewReconnect = view;
    // Debounced, so a fast double tap on reconnect triggers onReconnectClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onReconnectClicked();
          }
        });
    target.tvOptionsHeader = Utils.findRequiredViewAsType(source, R.id.tv_options_header, "field 'tvOptionsHeader'", TextView.class);
    target.rcvOptions = Utils.findRequiredViewAsType(source, R.id.rcv_options, "field 'rcvOptions'", RecyclerView.class);
    target.tvSwitchNetTips = Utils.findRequiredViewAsType(source, R.id.tv_switch_net_tips, "field 'tvSwitchNetTips'", TextView.class);
    target.tvOtherTips = Utils.findRequiredViewAsType(source, R.id.tv_other_err_tips, "field 'tvOtherTips'", TextView.class);
  }
  
  @Override
  @CallSuper
  public void unbind() {
    ConnectFailedActivity connectFailedActivity = this.target;
    if (connectFailedActivity != null) {
      // Clearing target before the fields sends any later unbind call down the exception path.
      this.target = null;
      connectFailedActivity.tikActionBar = null;
      connectFailedActivity.tvLineName = null;
      connectFailedActivity.flResult = null;
      connectFailedActivity.ivRegion = null;
      connectFailedActivity.btnMainAction = null;
      connectFailedActivity.tvMainActionTips = null;
      connectFailedActivity.btnReconnect = null;
      connectFailedActivity.tvOptionsHeader = null;
      connectFailedActivity.rcvOptions = null;
      connectFailedActivity.tvSwitchNetTips = null;
      connectFailedActivity.tvOtherTips = null;
      // Detaching the listener removes the view's reference to the listener and, through it, to
      // the activity.
      this.viewReconnect.setOnClickListener(null);
      this.viewReconnect = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
