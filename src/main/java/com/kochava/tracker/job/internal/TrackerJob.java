/*
 * Abstract tracker dependency: the core Dependency base bound to TrackerJobHost and also exposed
 * through the TrackerJobSpec interface.
 */
package com.kochava.tracker.job.internal;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import com.kochava.core.job.dependency.internal.Dependency;
import com.kochava.core.log.internal.DiagnosticLogger;

@AnyThread
public abstract class TrackerJob extends Dependency<TrackerJobHost> implements TrackerJobSpec
{
	public TrackerJob(@NonNull String name, @NonNull DiagnosticLogger logger) {
		super(name, logger);
	}
}
