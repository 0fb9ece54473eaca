/*
 * Adapts an API call's error result to BaseMainActivity.handleRegionsResponseStatic. It passes
 * along the activity, cancellation signal and connect attempt captured at construction, so every
 * onResult call hands the static handler the same three values.
 */
package com.melnovio.common.activity;

import android.os.CancellationSignal;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

import com.melnovio.common.connect.vpn.ConnectAttempt;

public final class ActivityCancelListener implements ResultConsumer {

  public final BaseMainActivity activity;

  public final CancellationSignal signal;

  public final ConnectAttempt callback;

  public ActivityCancelListener(final BaseMainActivity activity, final CancellationSignal signal,
      final ConnectAttempt callback) {
    this.activity = activity;
    this.signal = signal;
    this.callback = callback;
  }

  @Override
  public final void onResult(final ApiError error) throws Exception {
    BaseMainActivity.handleRegionsResponseStatic(this.activity, this.signal, this.callback, error);
  }
}
