/*
 * Looks up fourteen views in MainActivity's layout and assigns them to the activity's fields. No
 * click listeners are attached. unbind therefore only nulls those fields and marks the binding
 * cleared so a second call throws.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;
import com.melnovio.svpn.view.MainNav;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searches from the window's decor view, so MainActivity must have set its content view before
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each typed lookup fails with an exception naming the field if the id is missing or the view
    // has another type.
    target.mMainNav = Utils.findRequiredViewAsType(source, R.id.main_nav, "field 'mMainNav'", MainNav.class);
    target.tvConnectStatus = Utils.findRequiredViewAsType(source, R.id.tv_connect_status, "field 'tvConnectStatus'", TextView.class);
    target.flMain = Utils.findRequiredViewAsType(source, R.id.fl_main, "field 'flMain'", FrameLayout.class);
    target.groupIp = Utils.findRequiredViewAsType(source, R.id.group_ip, "field 'groupIp'", ViewGroup.class);
    target.ivIp = Utils.findRequiredViewAsType(source, R.id.iv_ip, "field 'ivIp'", ImageView.class);
    target.tvIp = Utils.findRequiredViewAsType(source, R.id.tv_ip, "field 'tvIp'", TextView.class);
    target.tvDownload = Utils.findRequiredViewAsType(source, R.id.tv_download, "field 'tvDownload'", TextView.class);
    target.tvUpload = Utils.findRequiredViewAsType(source, R.id.tv_upload, "field 'tvUpload'", TextView.class);
    target.feedback = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedback'", ImageView.class);
    target.mHomeBanner = Utils.findRequiredViewAsType(source, R.id.fl_home_banner, "field 'mHomeBanner'", FrameLayout.class);
    // These three are looked up without a type, so the fields receive a plain View with no cast
    // check.
    target.dragUp = Utils.findRequiredView(source, R.id.iv_drag_up, "field 'dragUp'");
    target.bottomBg = Utils.findRequiredView(source, R.id.view_bottom_bg, "field 'bottomBg'");
    target.banner3Pay = Utils.findRequiredView(source, R.id.group_3pay_banner, "field 'banner3Pay'");
    target.snackContent = Utils.findRequiredViewAsType(source, R.id.snack_content, "field 'snackContent'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is nulled first so any later unbind call fails at the check above.
    this.target = null;

    // After unbind, MainActivity must not use these fields, since all fourteen are null.
    target.mMainNav = null;
    target.tvConnectStatus = null;
    target.flMain = null;
    target.groupIp = null;
    target.ivIp = null;
    target.tvIp = null;
    target.tvDownload = null;
    target.tvUpload = null;
    target.feedback = null;
    target.mHomeBanner = null;
    target.dragUp = null;
    target.bottomBg = null;
    target.banner3Pay = null;
    target.snackContent = null;
  }
}
