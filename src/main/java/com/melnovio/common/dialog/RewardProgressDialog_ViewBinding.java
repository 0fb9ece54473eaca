/*
 * ButterKnife binder that fills RewardProgressDialog's loader image from a view tree and clears it
 * again. The one-argument form searches the dialog window's decor view, so the content view must
 * already be set. findRequiredViewAsType throws if the view is missing or is not an ImageView. A
 * second unbind throws IllegalStateException.
 */
package com.melnovio.common.dialog;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class RewardProgressDialog_ViewBinding implements Unbinder {
  private RewardProgressDialog target;

  @UiThread
  public RewardProgressDialog_ViewBinding(RewardProgressDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RewardProgressDialog_ViewBinding(RewardProgressDialog target, View source) {
    this.target = target;

    target.ivLoader = Utils.findRequiredViewAsType(source, R.id.iv_loader, "field 'ivLoader'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardProgressDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivLoader = null;
  }
}
