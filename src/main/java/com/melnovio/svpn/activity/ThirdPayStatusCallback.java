/*
 * Error consumer bound to one ThirdPayActivity: accept and handleThrowable hand this instance to
 * ConsumerHelper, and onResult is the one step specific to this class.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * onResult hands the ApiError it receives to ThirdPayActivity.onLoadMethodsError for the activity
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
  public final void onResult(ApiError error) throws Exception {
    // Unlike ThirdPayCancelCallback, this reaches the activity through an instance call on the
    // stored reference.
    this.activity.onLoadMethodsError(error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
