/*
 * Error consumer that captures a ThirdPayActivity plus four values at construction and, in
 * onResult, passes them with the ApiError to startConfirm; accept and handleThrowable delegate to
 * ConsumerHelper with this instance.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Keeps the int and three strings given at creation, so the ApiError passed to onResult reaches
 * ThirdPayActivity.startConfirm together with them.
 */
public final class ThirdPayOrderCallback implements ResultConsumer {
  public final ThirdPayActivity activity;

  public final int value;

  public final String firstText;

  public final String secondText;

  public final String thirdText;

  public ThirdPayOrderCallback(ThirdPayActivity activity, int value, String firstText, String secondText, String thirdText) {
    this.activity = activity;
    this.value = value;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onResult(ApiError error) throws Exception {
    // Arguments follow constructor order with the error last; if the constructor's parameters are
    // reordered, this call must follow or the strings reach startConfirm in the wrong slots.
    this.activity.startConfirm(this.value, this.firstText, this.secondText, this.thirdText, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
