/*
 * Claims a reward for the custom data passed in the launching intent and shows the outcome.
 * onCreate starts a spinning loader and schedules the claim for two seconds later. A success goes
 * to onRewardResult, and an error goes through RewardErrorListener to onRewardError. Both hide the
 * progress panel and reveal either the succeed or the failed panel. While progress is shown,
 * leaving with the back key needs a second press within two seconds.
 */
package com.melnovio.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.executor.TaskPoster;
import com.melnovio.common.api.error.ApiError;

import com.rxjava.rxlife.RxLife;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.ResourceIds.AnimRes;
import com.melnovio.common.ResourceIds.IdRes;
import com.melnovio.common.ResourceIds.LayoutRes;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("NonConstantResourceId")
public class RewardResultActivity extends BaseActivity {

  /**
   * String from the "custom_data" intent extra, sent unchanged to claimReward; it is null when the
   * extra is absent.
   */
  private String customData;

  @BindView(IdRes.iv_loader)
  ImageView ivLoader;
  @BindView(IdRes.ll_reward_succeed)
  LinearLayout llRewardSucceed;
  @BindView(IdRes.ll_reward_failed)
  LinearLayout llRewardFailed;
  @BindView(IdRes.ll_reward_progress)
  LinearLayout llRewardProgress;
  @BindView(IdRes.tv_succeed_time)
  TextView tvSucceedTime;
  @BindView(IdRes.btn_succeed)
  Button btnSucceed;
  @BindView(IdRes.btn_confirm)
  Button btnConfirm;

  /**
   * Time of the last back press that showed the toast; starting at 0 makes the first press always
   * show it.
   */
  private long lastBackPressTime = 0;

  @SuppressLint("CheckResult")
  private void requestReward(String customData) {
    ApiClient.getInstance().claimReward(customData)
        .as(RxLife.as(this))
        .subscribe(rsp -> onRewardResult(rsp), new RewardErrorListener(this));
  }

  private void onRewardResult(RewardResultRsp rsp) throws Exception {
    llRewardProgress.setVisibility(View.GONE);
    ivLoader.clearAnimation();
    // A null response, null data or rewarded being false all count as failure. Only a confirmed
    // reward refreshes the user, posts FlagHolder(true) and shows service_second formatted by
    // AppUtils.formatTimeColon.
    if (rsp != null && rsp.data != null && rsp.data.rewarded) {
      UserManager.getInstance().refreshUserInfoAsync();
      EventBus.getDefault().post(new AdHolders.FlagHolder(true));

      tvSucceedTime.setText(AppUtils.formatTimeColon(rsp.data.service_second));
      llRewardFailed.setVisibility(View.GONE);
      llRewardSucceed.setVisibility(View.VISIBLE);
    } else {
      llRewardFailed.setVisibility(View.VISIBLE);
      llRewardSucceed.setVisibility(View.GONE);
    }
  }

  private void onRewardError(ApiError error) throws Exception {
    llRewardProgress.setVisibility(View.GONE);
    ivLoader.clearAnimation();
    llRewardFailed.setVisibility(View.VISIBLE);
    llRewardSucceed.setVisibility(View.GONE);
  }

  private void onConfirmClicked(View v) {
    finish();
  }

  private void onSucceedClicked(View v) {
    finish();
  }

  private void startRewardRequest() {
    requestReward(customData);
  }

  public static void start(Context context, String customData) {
    if (context == null) {
      return;
    }
    Intent starter = new Intent(context, RewardResultActivity.class);
    starter.putExtra("custom_data", customData);
    context.startActivity(starter);
  }

  private void initListener() {
    btnConfirm.setOnClickListener(v -> onConfirmClicked(v));
    btnSucceed.setOnClickListener(v -> onSucceedClicked(v));
  }

  /**
   * Static bridge used by RewardErrorListener; a checked exception from onRewardError is rethrown
   * as is through sneakyThrow, not wrapped.
   */
  public static void dispatchRewardError(RewardResultActivity activity, ApiError error) {
    try {
      activity.onRewardError(error);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.activity_reward_result);
    ButterKnife.bind(this);

    customData = getIntent().getStringExtra("custom_data");
    Animation loadingAnimation = AnimationUtils.loadAnimation(this,
        AnimRes.reward_progress_round_rotate);
    LinearInterpolator linearInterpolator = new LinearInterpolator();
    loadingAnimation.setInterpolator(linearInterpolator);
    ivLoader.startAnimation(loadingAnimation);
    llRewardProgress.setVisibility(View.VISIBLE);

    // The claim runs 2000 ms later through TaskPoster, so the loader stays visible at least that
    // long before any result can hide it.
    TaskPoster.postToPosterDelayed(() -> startRewardRequest(), 2000L);

    initListener();
  }

  @Override
  protected void onDestroy() {
    if (ivLoader.getAnimation() != null) {
      ivLoader.clearAnimation();
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (llRewardProgress.getVisibility() == View.VISIBLE) {
        // Example: a press at 10000 ms shows the toast and records 10000; a press at 11500 (gap
        // 1500) finishes; a press at 12500 instead (gap 2500) shows the toast again. Returning
        // true stops default back handling.
        if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
          ToastUtils.showAppMessage("Getting reward,wait for minute");
          lastBackPressTime = System.currentTimeMillis();
        } else {
          finish();
        }
        return true;
      } else {
        return super.onKeyDown(keyCode, event);
      }
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates untouched; the
    // RuntimeException return type lets callers write throw sneakyThrow(t), though the method
    // never returns.
    throw (T) thrown;
  }
}
