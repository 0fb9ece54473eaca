/*
 * Result screen shown after a submission. It sets its layout, binds views, and wires the submit
 * button so that a tap only closes the screen.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.melnovio.common.base.BaseActivity;
import com.melnovio.svpn.R;

@SuppressLint({"NonConstantResourceId", "CheckResult"})

public class SubmitResultActivity extends BaseActivity {

    private void initPlaceholder() {

    }

    private void bindSubmitClick() {
        findViewById(R.id.tv_submit).setOnClickListener(this::onSubmitClicked);
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_result);
        ButterKnife.bind(this);

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the layout stays above it.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        bindSubmitClick();

        initPlaceholder();
    }

    private void onSubmitClicked(View v) {
        finish();
    }

    // Starts the screen with no extras; the screen reads nothing from its intent.
    public static void start(Context context) {
        context.startActivity(new Intent(context, SubmitResultActivity.class));
    }
}
