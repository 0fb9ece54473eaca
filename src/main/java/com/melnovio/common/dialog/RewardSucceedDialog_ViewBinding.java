/*
 * ButterKnife binder that fills RewardSucceedDialog's confirm button and time text from a view
 * tree. The one-argument form searches the dialog window's decor view, so the content view must
 * already be set. findRequiredViewAsType throws if either view is missing or has the wrong type.
 * unbind nulls both fields, and a second call throws IllegalStateException because target is
 * already null.
 */
package com.melnovio.common.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class RewardSucceedDialog_ViewBinding implements Unbinder {
  private RewardSucceedDialog target;

  @UiThread
  public RewardSucceedDialog_ViewBinding(RewardSucceedDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RewardSucceedDialog_ViewBinding(RewardSucceedDialog target, View source) {
    this.target = target;

    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    target.tvSucceedTime = Utils.findRequiredViewAsType(source, R.id.tv_succeed_time, "field 'tvSucceedTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardSucceedDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfirm = null;
    target.tvSucceedTime = null;
  }
}
