package com.melnovio.svpn.activity;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * onSuccess hands the ApiError it receives to FillInviteCodeActivity.onSubmitFailed for the
 * activity given at creation.
 */
public final class FillInviteCodeCallback implements ResultConsumer {
  public final FillInviteCodeActivity activity;

  public FillInviteCodeCallback(FillInviteCodeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onSuccess(ApiError error) {
    FillInviteCodeActivity.onSubmitFailed(this.activity, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
