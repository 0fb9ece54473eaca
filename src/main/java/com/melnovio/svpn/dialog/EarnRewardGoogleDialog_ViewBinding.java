/*
 * Assigns the seven annotated views of EarnRewardGoogleDialog by id and type under a source view,
 * and nulls them in unbind. Each lookup throws if its id is missing or the view has another class,
 * naming the field in the message. Only one target is held, so a second unbind throws
 * IllegalStateException.
 */
package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class EarnRewardGoogleDialog_ViewBinding implements Unbinder {
  private EarnRewardGoogleDialog target;

  @UiThread
  public EarnRewardGoogleDialog_ViewBinding(EarnRewardGoogleDialog target) {
    // The decor view is the lookup root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EarnRewardGoogleDialog_ViewBinding(EarnRewardGoogleDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType casts as it finds, so changing an element's type in the layout fails
    // here rather than at first use.
    target.ivLoader = Utils.findRequiredViewAsType(source, R.id.iv_loader, "field 'ivLoader'", ImageView.class);
    target.llRewardSucceed = Utils.findRequiredViewAsType(source, R.id.ll_reward_succeed, "field 'llRewardSucceed'", LinearLayout.class);
    target.llRewardFailed = Utils.findRequiredViewAsType(source, R.id.ll_reward_failed, "field 'llRewardFailed'", LinearLayout.class);
    target.llRewardProgress = Utils.findRequiredViewAsType(source, R.id.ll_reward_progress, "field 'llRewardProgress'", LinearLayout.class);
    target.tvSucceedTime = Utils.findRequiredViewAsType(source, R.id.tv_succeed_time, "field 'tvSucceedTime'", TextView.class);
    target.btnSucceed = Utils.findRequiredViewAsType(source, R.id.btn_succeed, "field 'btnSucceed'", Button.class);
    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EarnRewardGoogleDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any repeated unbind fail the check above.
    this.target = null;

    // After this the dialog's view fields are null, so its methods that touch them, such as
    // dismiss, must not run.
    target.ivLoader = null;
    target.llRewardSucceed = null;
    target.llRewardFailed = null;
    target.llRewardProgress = null;
    target.tvSucceedTime = null;
    target.btnSucceed = null;
    target.btnConfirm = null;
  }
}
