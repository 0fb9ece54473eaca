package com.melnovio.svpn.activity;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * Holds no state; onSuccess passes the ApiError straight to the static
 * ThirdPayActivity.invokeSignOutError.
 */
public final class ThirdPayCancelCallback implements ResultConsumer {
  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onSuccess(ApiError error) {
    ThirdPayActivity.invokeSignOutError(error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
