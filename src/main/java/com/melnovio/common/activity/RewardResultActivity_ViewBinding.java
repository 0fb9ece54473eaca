/*
 * Fills RewardResultActivity's seven view fields by looking up each id in the given view tree and
 * casting it to the declared type, and clears them again in unbind. No click listeners are
 * attached here; the activity sets its own on the two buttons.
 */
package com.melnovio.common.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.ResourceIds.IdRes;

public class RewardResultActivity_ViewBinding implements Unbinder {
  private RewardResultActivity target;

  @UiThread
  public RewardResultActivity_ViewBinding(RewardResultActivity target) {
    // Searches from the window's decor view; each id must resolve to a view of the stated class,
    // or construction throws and the fields after it stay unset.
    this(target, target.getWindow().getDecorView());
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardResultActivity target = this.target;
    // A second unbind finds target already null and throws; only the activity's fields need
    // clearing, because no listeners or extra view references are held.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivLoader = null;
    target.llRewardSucceed = null;
    target.llRewardFailed = null;
    target.llRewardProgress = null;
    target.tvSucceedTime = null;
    target.btnSucceed = null;
    target.btnConfirm = null;
  }

  @UiThread
  public RewardResultActivity_ViewBinding(RewardResultActivity target, View source) {
    this.target = target;

    target.ivLoader = Utils.findRequiredViewAsType(source, IdRes.iv_loader, "field 'ivLoader'", ImageView.class);
    target.llRewardSucceed = Utils.findRequiredViewAsType(source, IdRes.ll_reward_succeed, "field 'llRewardSucceed'", LinearLayout.class);
    target.llRewardFailed = Utils.findRequiredViewAsType(source, IdRes.ll_reward_failed, "field 'llRewardFailed'", LinearLayout.class);
    target.llRewardProgress = Utils.findRequiredViewAsType(source, IdRes.ll_reward_progress, "field 'llRewardProgress'", LinearLayout.class);
    target.tvSucceedTime = Utils.findRequiredViewAsType(source, IdRes.tv_succeed_time, "field 'tvSucceedTime'", TextView.class);
    target.btnSucceed = Utils.findRequiredViewAsType(source, IdRes.btn_succeed, "field 'btnSucceed'", Button.class);
    target.btnConfirm = Utils.findRequiredViewAsType(source, IdRes.btn_confirm, "field 'btnConfirm'", Button.class);
  }
}
