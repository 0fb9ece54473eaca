/*
 * ResultConsumer with no constructor arguments: accept and handleThrowable delegate to
 * ConsumerHelper with this instance, and onResult reaches ThirdPayActivity only through a static
 * method, so no activity reference is held.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Holds no state; onResult passes the ApiError straight to the static
 * ThirdPayActivity.onChargeError.
 */
public final class ThirdPayCancelCallback implements ResultConsumer {
  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onResult(ApiError error) throws Exception {
    ThirdPayActivity.onChargeError(error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
