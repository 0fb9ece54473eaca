/*
 * Defines a pluggable clock: a generator builds a controller bound to a callback, which is started
 * with a non-null context and stopped with a possibly null one. The nested holder keeps one
 * process-wide generator, NoopClockGenerator by default.
 */
package com.tordevio.ext.clock;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 时钟的控制器接口<br/>
 * controller of clock
 */
public interface ClockController {
	void start2(@NonNull Context context);

	void stop(@Nullable Context context);

	/**
	 * 时钟生成器接口<br/>
	 * generator of clock
	 */
	interface ClockGenerator {
		@NonNull
		ClockController create(Context context, Runnable callback);
	}

	/**
	 * holder of clock generator
	 */
	class ClockGeneratorHolder {
		@NonNull
		private static ClockGenerator generator = new NoopClockGenerator();

		public static ClockGenerator getGenerator() {
			return generator;
		}

		/**
		 * Rejects null with NullPointerException, so getGenerator never returns null.
		 */
		public static void setGenerator(ClockGenerator generator) {
			if (generator == null) {
				throw new NullPointerException("generator");
			}
			ClockGeneratorHolder.generator = generator;
		}
	}

}
