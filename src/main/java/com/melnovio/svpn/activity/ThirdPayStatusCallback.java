package com.melnovio.svpn.activity;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * onSuccess hands the ApiError it receives to ThirdPayActivity.invokeErrorDialog for the activity
 * given at creation.
 */
public final class ThirdPayStatusCallback implements ResultConsumer {
  public final ThirdPayActivity activity;

  public ThirdPayStatusCallback(ThirdPayActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onSuccess(ApiError error) {
    ThirdPayActivity.invokeErrorDialog(this.activity, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
