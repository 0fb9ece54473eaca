/*
 * ResultConsumer for a PayStatusActivity and one purchase: accept and handleThrowable delegate to
 * ConsumerHelper with this instance, while onResult supplies both stored values to
 * onPurchaseError.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

import com.melnovio.common.pay.IPurchase;

/**
 * Keeps the IPurchase given at creation, so PayStatusActivity.onPurchaseError receives that
 * purchase together with the ApiError.
 */
public final class PayStatusPurchaseCallback implements ResultConsumer {
  public final PayStatusActivity activity;

  /**
   * Bound once per instance, so every error this callback reports is paired with the same
   * purchase; a different purchase needs a new callback.
   */
  public final IPurchase purchase;

  public PayStatusPurchaseCallback(PayStatusActivity activity, IPurchase purchase) {
    this.activity = activity;
    this.purchase = purchase;
  }

  @Override
  public void accept(Object o) throws Exception {
    ConsumerHelper.accept(this, o);
  }

  @Override
  public final void onResult(ApiError error) throws Exception {
    this.activity.onPurchaseError(this.purchase, error);
  }

  @Override
  public void handleThrowable(Throwable e) throws Exception {
    ConsumerHelper.handleThrowable(this, e);
  }
}
