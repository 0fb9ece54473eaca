/*
 * Wires the dialog's view fields by resource id and clears them again. Each lookup uses
 * Butterknife's required-view helpers, which fail when an id is missing from the layout, so the
 * dialog fields are non-null once construction finishes. unbind sets every field to null and can
 * run only once.
 */
package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class NewConnectConfirmDialog_ViewBinding implements Unbinder {
  private NewConnectConfirmDialog target;

  @UiThread
  public NewConnectConfirmDialog_ViewBinding(NewConnectConfirmDialog target) {
    // Looks the views up in the window's decor view, so it must run after setContentView has
    // filled the window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewConnectConfirmDialog_ViewBinding(NewConnectConfirmDialog target, View source) {
    this.target = target;

    target.viewConfirm = Utils.findRequiredView(source, R.id.view_reconnect_with_ad, "field 'viewConfirm'");
    target.textConfirm = Utils.findRequiredViewAsType(source, R.id.tv_reconnect_action_text, "field 'textConfirm'", TextView.class);
    target.icAd = Utils.findRequiredView(source, R.id.view_ad_icon, "field 'icAd'");
    target.cancel = Utils.findRequiredViewAsType(source, R.id.tv_work_next_time, "field 'cancel'", TextView.class);
    target.tvReason = Utils.findRequiredViewAsType(source, R.id.tv_reconnect_reason, "field 'tvReason'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewConnectConfirmDialog target = this.target;
    // A second unbind call throws because the target reference has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewConfirm = null;
    target.textConfirm = null;
    target.icAd = null;
    target.cancel = null;
    target.tvReason = null;
  }
}
