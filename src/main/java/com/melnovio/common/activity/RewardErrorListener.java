package com.melnovio.common.activity;

import apierror.ApiError;
import apierror.ResultConsumer;

/**
 * Forwards each ApiError to the activity's onRewardError through dispatchRewardError.
 */
public final class RewardErrorListener implements ResultConsumer {

  public final RewardResultActivity activity;

  public RewardErrorListener(final RewardResultActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void h(final ApiError error) {
    RewardResultActivity.dispatchRewardError(this.activity, error);
  }
}
