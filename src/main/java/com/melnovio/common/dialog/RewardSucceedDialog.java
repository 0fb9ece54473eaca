/*
 * Alert-styled dialog showing a reward time, with a confirm button that only dismisses it.
 * ButterKnife fills both views in onCreate, so setSucceedTime works only once the dialog has been
 * created, for example after show(). Before that, tvSucceedTime is still null.
 */
package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.R;
import com.melnovio.common.R2;
import com.melnovio.common.utils.AppUtils;

@SuppressLint("NonConstantResourceId")
public class RewardSucceedDialog extends Dialog {

    @BindView(R2.id.btn_confirm)
    Button btnConfirm;

    @BindView(R2.id.tv_succeed_time)
    TextView tvSucceedTime;

    public RewardSucceedDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_succeed);
        ButterKnife.bind(this);
        bindListeners();
    }

    private void bindListeners() {
        btnConfirm.setOnClickListener(this::onConfirmClicked);
    }

    private void onConfirmClicked(View v) {
        dismiss();
    }

    /**
     * boostMills is passed unchanged to AppUtils.formatTimeColon, which decides how the text is
     * laid out.
     */
    public void setSucceedTime(long boostMills) {
        tvSucceedTime.setText(AppUtils.formatTimeColon(boostMills));
    }

}
