/*
 * Forwards an API error to RewardResultActivity.dispatchRewardError for the activity given at
 * construction, so a static handler can serve as the subscription's error callback.
 */
package com.melnovio.common.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

public final class RewardErrorListener implements ResultConsumer {

  public final RewardResultActivity activity;

  public RewardErrorListener(final RewardResultActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onResult(final ApiError error) {
    RewardResultActivity.dispatchRewardError(this.activity, error);
  }
}
