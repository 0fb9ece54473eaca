/*
 * Runs the change-password screen: after ButterKnife binds the three password inputs and the
 * button, a click validates the inputs locally and sends the request through ApiClient. On success
 * it stops the loading indicator, shows a toast, logs the user out and launches MainActivity.
 * Errors are handed to an EditPwdCallback, and dispatchChangePwdFailed reaches the private failure
 * handler, which stops loading and toasts the error message.
 */
package com.melnovio.svpn.activity;

import android.os.Bundle;
import android.text.TextUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

import com.melnovio.common.api.error.ApiError;

public class EditPwdActivity extends BaseActivity {
  @BindView(R.id.btn_change_pwd)
  UserButton btnChangePwd;
  
  @BindView(R.id.input_confirm_pwd)
  UserInputText inputConfirmPwd;
  
  @BindView(R.id.input_new_pwd)
  UserInputText inputNewPwd;
  
  @BindView(R.id.input_old_pwd)
  UserInputText inputOldPwd;
  
  // Entry point for the change-password error handler; checked exceptions are rethrown unchecked
  public static void dispatchChangePwdFailed(EditPwdActivity activity, ApiError error) {
    try {
      activity.onChangePwdFailed(error);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  private void onChangePwdSuccess(BaseResponse response) throws Exception {
    LogUtils.i("changePwd success");
    stopLoading();
    ToastUtils.showText(this, getResources().getString(R.string.change_pwd_for_login));
    UserManager.getInstance().logout();
    MainActivity.launch(this);
  }
  
  private void onChangePwdFailed(ApiError error) throws Exception {
    stopLoading();
    ToastUtils.showText(this, error.getErrorMsg());
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_pwd);
    ButterKnife.bind(this);
  }
  
  @OnClick(2131362038)
  public void onViewClicked() {
    // Each input runs its own checkPassword, and the chain stops at the first failing input, so
    // later inputs are not checked.
    if (!this.inputOldPwd.checkPassword() || !this.inputNewPwd.checkPassword() || !this.inputConfirmPwd.checkPassword())
      return; 
    // TextUtils.equals compares contents, so two equal passwords held in different objects pass.
    if (!TextUtils.equals(this.inputNewPwd.getText(), this.inputConfirmPwd.getText())) {
      ToastUtils.showResText(this, R.string.error_password_diff);
      return;
    } 
    // Shown before the request; both result handlers call stopLoading to close it.
    loading(R.string.loading, false);
    // The confirmation is sent along with the new password, and RxLife ties the subscription to
    // this activity's lifecycle.
    ApiClient.getInstance().changePassword(this.inputOldPwd.getText(), this.inputNewPwd.getText(), this.inputConfirmPwd.getText()).as(RxLife.as(this)).subscribe(response -> onChangePwdSuccess(response), new EditPwdCallback(this));
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
