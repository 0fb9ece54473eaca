/*
 * Alert-styled dialog around a single loader image that ButterKnife binds in onCreate. The
 * rotation starts from onCreate after binding, and again from onStart. The dismiss-listener
 * override wraps any caller listener in one that first clears the animation and logs.
 */
package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.R;
import com.melnovio.common.R2;

/**
 * The loader spins whenever the dialog is shown. The animation is cleared on dismiss once a dismiss
 * listener is set.
 */
@SuppressLint("NonConstantResourceId")
public class RewardProgressDialog extends Dialog {

    @BindView(R2.id.iv_loader)
    ImageView ivLoader;

    public RewardProgressDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_progress);
        ButterKnife.bind(this);
        startRotateAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs right after the first onCreate, so the first show starts the animation
        // twice; the second startAnimation replaces the first.
        startRotateAnimation();
    }

    private void startRotateAnimation() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.reward_progress_round_rotate);
        // A linear interpolator keeps the rotation speed constant instead of easing in and out.
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);
        ivLoader.startAnimation(rotateAnimation);
    }

    /**
     * The animation is cleared when the dialog is actually dismissed, before the given listener runs.
     */
    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        // Passing null still installs the wrapper, so the animation is cleared even without a
        // caller listener.
        super.setOnDismissListener(dialog -> {
            ivLoader.clearAnimation();
            LogUtils.e("RewardProgressDialog", "clearAnimation");
            if (listener != null) {
                listener.onDismiss(dialog);
            }
        });
    }

}
