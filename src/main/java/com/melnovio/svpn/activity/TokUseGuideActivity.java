/*
 * Guide screen whose only action, the confirm button, closes it; ButterKnife binds the button and
 * its click handler once the layout is set.
 */
package com.melnovio.svpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.base.BaseActivity;
import com.melnovio.svpn.R;

public class TokUseGuideActivity extends BaseActivity {

    @BindView(R.id.btn_confirm)
    Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tik_tok_use_guide);
        ButterKnife.bind(this);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, TokUseGuideActivity.class));
    }

    @OnClick(R.id.btn_confirm)
    public void onViewClicked() {
        finish();
    }
}
