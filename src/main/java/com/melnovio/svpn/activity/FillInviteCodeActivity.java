/*
 * Lets the user enter an invitation code and submit it to the server, or open the award rules in a
 * web page. The code is checked locally first, then sent through ApiClient while a loading
 * indicator shows, and the RxLife wrapper ties the request to this activity's lifecycle. On
 * success the cached user info is marked as invited, the result is set to RESULT_OK and the screen
 * closes, which lets a caller that started it for a result update its own view. On failure the
 * indicator stops and the server's error message is shown.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

public class FillInviteCodeActivity extends BaseActivity {
    @BindView(R.id.tik_action_bar)
    TikActionBar mTikActionBar;
    @BindView(R.id.et_fill_code)
    EditText mEtFillCode;

    public static void start(Context context) {
        Intent intent = new Intent(context, FillInviteCodeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_invite_code);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.tv_rule)
    public void onTvRuleClicked() {
        WebViewActivity.start(this, getResources().getString(R.string.award_rul));
    }

    @SuppressLint("CheckResult")
    @OnClick(R.id.btn_submit)
    public void onBtnSubmitClicked() {
        // Codes shorter than six characters are rejected before any request is made; for example
        // "ABC12" (five characters) shows the incorrect-code toast. No upper length limit is
        // checked.
        if (mEtFillCode.getText().toString().isEmpty()) {
            ToastUtils.showText(this, getResources().getString(R.string.fill_invite_code_tip));
        } else if (mEtFillCode.getText().toString().length() < 6) {
            ToastUtils.showText(this, getResources().getString(R.string.incorrect_invite_code));
        } else {
            // Both result callbacks call stopLoading, so the indicator ends whichever way the
            // request finishes.
            loading(R.string.loading, false);
            ApiClient.getInstance().submitInvitationCode(mEtFillCode.getText().toString())
                    .as(RxLife.as(this))
                    .subscribe(this::onSubmitSuccess, (OnError) this::showSubmitError);
        }
    }

    void showSubmitError(ApiError error) throws Exception {
        stopLoading();
        ToastUtils.showText(this, error.getErrorMessage());
    }

    private void onSubmitSuccess(BaseResponse response) throws Exception {
        stopLoading();
        ToastUtils.showText(this, getResources().getString(R.string.submit_success));
        // Updates the locally held user info so later reads of it see the invited state.
        UserManager.getInstance().getUserInfoOrEmpty().invited = true;
        setResult(RESULT_OK);
        finish();
    }
}
