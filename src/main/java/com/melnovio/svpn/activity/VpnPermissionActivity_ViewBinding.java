/*
 * Wires VpnPermissionActivity's five annotated fields to views and its two click methods to
 * listeners, then reverses this in unbind. The constructor finds each required view by id; for the
 * install button and cancel text it also stores the view and sets a listener that calls the
 * activity's handler. unbind clears target first, so a repeat call throws, then nulls the fields
 * and detaches both listeners.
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

import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;

public class VpnPermissionActivity_ViewBinding implements Unbinder {
  private VpnPermissionActivity target;

  private View btnInstallView;

  private View tvCancelView;

  @UiThread
  public VpnPermissionActivity_ViewBinding(VpnPermissionActivity target) {
    // The decor view is the search root, so views anywhere in the window are found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VpnPermissionActivity_ViewBinding(final VpnPermissionActivity target, View source) {
    this.target = target;

    View view;
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_install, "field 'btnInstall' and method 'onBtnInstallClicked'");
    target.btnInstall = butterknife.internal.Utils.castView(view, R.id.btn_install, "field 'btnInstall'", UserButton.class);
    // Stored so unbind can detach the listener.
    btnInstallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnInstallClicked();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel' and method 'onTvCancelClicked'");
    target.tvCancel = butterknife.internal.Utils.castView(view, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    tvCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvCancelClicked();
      }
    });
    // These three are bound as fields only; no click handlers are attached.
    target.ivInstallTip = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.iv_install_tip, "field 'ivInstallTip'", ImageView.class);
    target.llKitkat = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ll_kitkat, "field 'llKitkat'", LinearLayout.class);
    target.tvContent = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VpnPermissionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnInstall = null;
    target.tvCancel = null;
    target.ivInstallTip = null;
    target.llKitkat = null;
    target.tvContent = null;

    // Removing the listeners drops the anonymous classes' captured reference to the activity.
    btnInstallView.setOnClickListener(null);
    btnInstallView = null;
    tvCancelView.setOnClickListener(null);
    tvCancelView = null;
  }
}
