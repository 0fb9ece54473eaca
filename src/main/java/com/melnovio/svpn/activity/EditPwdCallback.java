package com.melnovio.svpn.activity;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * onSuccess hands the ApiError it receives to EditPwdActivity.dispatchChangePwdError for the
 * activity given at creation.
 */
public final class EditPwdCallback implements ResultConsumer {
  public final EditPwdActivity activity;

  public EditPwdCallback(EditPwdActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onSuccess(ApiError error) {
    EditPwdActivity.dispatchChangePwdError(this.activity, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
