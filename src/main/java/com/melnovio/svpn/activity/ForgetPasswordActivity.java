/*
 * Requests a password-reset email for the address typed into the email field. A click validates
 * the address through the input view, shows a loading indicator and sends the request. On success
 * the indicator is replaced by a dialog naming the address, and its single button closes both the
 * dialog and the screen. On failure the server's error message is shown as a toast.
 */
package com.melnovio.svpn.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.user.entity.VerifyEmailInfo;
import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

public class ForgetPasswordActivity extends BaseActivity {

    @BindView(R.id.input_email)
    UserInputText inputEmail;
    @BindView(R.id.btn_send)
    UserButton btnSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forger_password);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_send)
    public void onViewClicked() {
        // When checkEmail returns false, nothing is sent and no loading indicator is shown.
        if (inputEmail.checkEmail()) {
            loading(R.string.loading, false);
            ApiClient.getInstance().requestPasswordReset(inputEmail.getText())
                    .as(RxLife.as(this))
                    .subscribe(this::showResetDialog, (OnError) this::showResetError);
        }
    }

    private void showResetDialog(VerifyEmailInfo response) throws Exception {
        stopLoading();

        // The address is read from the field when the response arrives rather than being captured
        // at click time.
        final String mail = inputEmail.getText();
        new CommonAlertDialog.Builder(this)
                .setTitleRes(R.string.pwd_reset_title)
                .setContent(getString(R.string.reset_pwd_content, mail))
                .setLinkValue(mail)
                .setSingleListener((dialog, which) -> onResetDialogClosed(dialog, which))
                .create()
                .show();
    }

    private void onResetDialogClosed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    void showResetError(ApiError error) throws Exception {
        stopLoading();
        ToastUtils.showText(this, error.getErrorMessage());
    }
}
