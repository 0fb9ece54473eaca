/*
 * Claims a reward from the server and shows the outcome in one of three panels: progress, success
 * or failure. The constructor makes the dialog non-cancelable; onCreate spins a loader, shows the
 * progress panel and posts the claim two seconds later. The request is tied to this dialog's
 * lifecycle through RxLife; a rewarded response refreshes the user, posts a flag event, shows the
 * granted service time and calls the optional completion listener, while an error, a null body or
 * an unrewarded result shows the failure panel. During progress, back needs a second press within
 * two seconds to close.
 */
package com.melnovio.svpn.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

import app.executor.TaskPoster;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.entity.RewardInfo;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.svpn.R;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("NonConstantResourceId")
public class EarnRewardGoogleDialog extends LifecycleDialog {
    @BindView(R.id.iv_loader)
    ImageView ivLoader;
    @BindView(R.id.ll_reward_succeed)
    LinearLayout llRewardSucceed;
    @BindView(R.id.ll_reward_failed)
    LinearLayout llRewardFailed;
    @BindView(R.id.ll_reward_progress)
    LinearLayout llRewardProgress;
    @BindView(R.id.tv_succeed_time)
    TextView tvSucceedTime;
    @BindView(R.id.btn_succeed)
    Button btnSucceed;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    /**
     * Payload sent unchanged as the argument of claimReward.
     */
    private final String customData;
    private final long expectedEarnTimeMs;
    private RewardCompleteListener completionListener;
    /**
     * Time of the last back press that showed the wait toast; starting at zero makes the first
     * press always show it.
     */
    private long lastBackPressTime = 0L;

    public EarnRewardGoogleDialog(Context context, String customData, long expectedEarnTimeMs) {
        super(context, R.style.alert_dialog);
        this.customData = customData;
        this.expectedEarnTimeMs = expectedEarnTimeMs;
        // Neither an outside touch nor the default back handling cancels the dialog; back during
        // progress is handled in onKeyDown instead.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * 激活失败则展示失败页面
     */
    void showRewardFailed(ApiError error) throws Exception {
        // Hides progress and stops the loader before showing failure; the error's details are not
        // displayed.
        llRewardProgress.setVisibility(View.GONE);
        ivLoader.clearAnimation();
        llRewardFailed.setVisibility(View.VISIBLE);
        llRewardSucceed.setVisibility(View.GONE);
    }

    private void onConfirmClicked(View v) {
        dismiss();
    }

    private void onSucceedClicked(View v) {
        dismiss();
    }

    private void startRewardRequest() {
        requestReward(customData);
    }

    @SuppressLint("CheckResult")
    private void requestReward(String customData) {
        // RxLife binds the subscription to this dialog's lifecycle; the cast adapts
        // showRewardFailed to the OnError type so the error callback receives an ApiError.
        ApiClient.getInstance().claimReward(customData).as(RxLife.as(this)).subscribe(this::onRewardResult, (OnError) this::showRewardFailed);
    }

    private void bindClickListeners() {
        btnConfirm.setOnClickListener(this::onConfirmClicked);
        btnSucceed.setOnClickListener(this::onSucceedClicked);
    }

    private void onRewardResult(RewardResultRsp r) throws Exception {
        // Progress ends for every response before its content is checked.
        llRewardProgress.setVisibility(View.GONE);
        ivLoader.clearAnimation();
        if (r != null) {
            RewardInfo data = r.data;
            // Only a non-null body whose data is marked rewarded counts as success; every other
            // case falls through to the failure panel.
            if (data != null && data.rewarded) {
                UserManager.getInstance().refreshUserInfoAsync();
                EventBus.getDefault().post(new AdHolders.FlagHolder(true));
                // The granted service seconds are shown in colon form via
                // AppUtils.formatTimeColon.
                tvSucceedTime.setText(AppUtils.formatTimeColon(r.data.service_second));
                llRewardFailed.setVisibility(View.GONE);
                llRewardSucceed.setVisibility(View.VISIBLE);
                RewardCompleteListener listener = this.completionListener;
                if (listener != null) {
                    listener.onRewardGranted();
                }
                // Returning here keeps the failure panel below from being shown.
                return;
            }
        }
        llRewardFailed.setVisibility(View.VISIBLE);
        llRewardSucceed.setVisibility(View.GONE);
    }

    public EarnRewardGoogleDialog setCompletionListener(RewardCompleteListener completionListener) {
        this.completionListener = completionListener;
        return this;
    }

    @Override
    public void dismiss() {
        // Requires onCreate to have run, since ivLoader is bound there; stops a loader that is
        // still spinning, as when back closes the dialog during progress.
        if (ivLoader.getAnimation() != null) {
            ivLoader.clearAnimation();
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_result);
        ButterKnife.bind(this);
        ((ViewGroup) (findViewById(android.R.id.content))).getChildAt(0).setBackgroundColor(0);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.reward_progress_round_rotate);
        // A linear interpolator keeps the rotation at constant speed instead of easing each turn.
        animation.setInterpolator(new LinearInterpolator());
        ivLoader.startAnimation(animation);
        llRewardProgress.setVisibility(View.VISIBLE);
        // The claim is delayed by 2000 ms while the loader spins; the listeners are bound right
        // after, so the buttons respond before the result arrives.
        TaskPoster.postToPosterDelayed(this::startRewardRequest, 2000L);
        bindClickListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // while the reward is loading, a second back press within 2 seconds closes the dialog
        if (keyCode == KeyEvent.KEYCODE_BACK && llRewardProgress.getVisibility() == View.VISIBLE) {
            // Example: with last at 0, a press at 10000 gives 10000 > 2000, shows the toast and
            // stores 10000; a press at 11500 gives 1500, so the dialog closes; a press at 12500
            // instead shows the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                ToastUtils.showAppMessage("Getting reward,wait for minute");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                dismiss();
            }
            return true;
        }
        // Other keys, and back once the progress panel is hidden, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called only on the success path, after the success panel is visible.
     */
    public interface RewardCompleteListener {
        void onRewardGranted();
    }
}
