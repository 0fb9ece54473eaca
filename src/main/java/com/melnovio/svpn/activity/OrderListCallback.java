package com.melnovio.svpn.activity;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * onSuccess hands the ApiError it receives to OrderListActivity.handleLoadError for the activity
 * given at creation.
 */
public final class OrderListCallback implements ResultConsumer {
  public final OrderListActivity activity;

  public OrderListCallback(OrderListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onSuccess(ApiError error) {
    OrderListActivity.handleLoadError(this.activity, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
