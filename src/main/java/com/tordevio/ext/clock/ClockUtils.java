/*
 * Holds no members; the private constructor prevents instantiation.
 */
package com.tordevio.ext.clock;

public final class ClockUtils {
	private ClockUtils() {

	}

}
