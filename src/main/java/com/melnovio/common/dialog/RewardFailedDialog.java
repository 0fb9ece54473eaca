/*
 * Alert-styled dialog whose confirm button only dismisses it. onCreate must set the content view
 * before ButterKnife.bind, because binding looks up btn_confirm in that layout. The listener is
 * attached only after binding has filled btnConfirm.
 */
package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.R;
import com.melnovio.common.R2;

@SuppressLint("NonConstantResourceId")
public class RewardFailedDialog extends Dialog {

    /**
     * Package-private so the matching ViewBinding class in this package can assign it.
     */
    @BindView(R2.id.btn_confirm)
    Button btnConfirm;

    public RewardFailedDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_failed);
        ButterKnife.bind(this);
        bindListeners();
    }

    private void bindListeners() {
        btnConfirm.setOnClickListener(this::onConfirmClicked);
    }

    private void onConfirmClicked(View v) {
        dismiss();
    }

}
