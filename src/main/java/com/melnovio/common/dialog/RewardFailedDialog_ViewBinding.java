/*
 * ButterKnife binder that fills RewardFailedDialog's confirm button from a view tree and clears it
 * again. The one-argument form searches the dialog window's decor view, so the content view must
 * already be set. findRequiredViewAsType throws if the view is missing or has the wrong type.
 * unbind may run only once.
 */
package com.melnovio.common.dialog;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class RewardFailedDialog_ViewBinding implements Unbinder {
  private RewardFailedDialog target;

  @UiThread
  public RewardFailedDialog_ViewBinding(RewardFailedDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RewardFailedDialog_ViewBinding(RewardFailedDialog target, View source) {
    this.target = target;

    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardFailedDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfirm = null;
  }
}
