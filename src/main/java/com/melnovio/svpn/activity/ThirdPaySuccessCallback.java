/*
 * ResultConsumer for one ThirdPaySuccessActivity whose accept and handleThrowable delegate to
 * ConsumerHelper with this instance; only onResult differs from ThirdPayResultCallback, which
 * targets the same activity class.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * onResult hands the ApiError it receives to ThirdPaySuccessActivity.handleSignInError for the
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
  public final void onResult(ApiError error) throws Exception {
    // handleSignInError is static, so the stored activity goes in as an argument rather than as
    // the receiver.
    ThirdPaySuccessActivity.handleSignInError(this.activity, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
