package com.melnovio.svpn.activity;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * onSuccess hands the ApiError it receives to AccountActivity.callOnCheckRegisterError for the
 * activity given at creation.
 */
public final class AccountOrderCallback implements ResultConsumer {
  public final AccountActivity activity;

  public AccountOrderCallback(AccountActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onSuccess(ApiError error) {
    AccountActivity.callOnCheckRegisterError(this.activity, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
