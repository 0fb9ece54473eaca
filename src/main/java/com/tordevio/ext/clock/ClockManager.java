/*
 * Keeps at most one running clock controller per process, in a static field shared by every
 * instance. start first stops the current controller, even one another instance started, then
 * builds a new one from the holder's generator with this instance's callback and starts it.
 */
package com.tordevio.ext.clock;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ClockManager {
	@Nullable
	private static ClockController current;
	private ClockController.ClockGenerator generator;
	private final Runnable callback;

	public ClockManager(Runnable callback) {
		this.callback = callback;
	}

	public void start(@NonNull Context context) {
		// 先停
		stop(context);
		ClockController.ClockGenerator generator = ClockController.ClockGeneratorHolder.getGenerator();
		if (generator != null) {
			ClockController controller = generator.create(context, callback);
			synchronized (ClockManager.class) {
				current = controller;
			}
			controller.start2(context);
		}
	}

	/**
	 * 该暂停实现了单例唯一暂停，进不能单停自身
     */
	public void stop(@Nullable Context context) {
		ClockController current;
		// Taking and clearing the field under the class lock lets only one caller stop a given
		// controller, and the stop call itself runs outside the lock.
		synchronized (ClockManager.class) {
			current = ClockManager.current;
			ClockManager.current = null;
		}
		if (current != null) {
			current.stop(context);
		}
	}
}
