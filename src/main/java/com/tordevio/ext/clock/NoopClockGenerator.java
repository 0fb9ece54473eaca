/*
 * Default do-nothing clock: create ignores its arguments and returns this same object, whose
 * start2 and stop are empty, so the callback never runs.
 */
package com.tordevio.ext.clock;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 默认空实现，create返回自身
 */
public class NoopClockGenerator implements ClockController, ClockController.ClockGenerator {
	@Override
	public void start2(@NonNull Context context) {

	}

	@Override
	public void stop(@Nullable Context context) {

	}

	@NonNull
	@Override
	public ClockController create(Context context, Runnable callback) {
		return this;
	}
}
