package com.melnovio.svpn.activity;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * onSuccess hands the ApiError it receives to ThirdPaySuccessActivity.forwardShowError for the
 * activity given at creation.
 */
public final class ThirdPaySuccessCallback implements ResultConsumer {
  public final ThirdPaySuccessActivity activity;

  public ThirdPaySuccessCallback(ThirdPaySuccessActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onSuccess(ApiError error) {
    ThirdPaySuccessActivity.forwardShowError(this.activity, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
