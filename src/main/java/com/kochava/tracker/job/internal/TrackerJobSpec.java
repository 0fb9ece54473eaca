package com.kochava.tracker.job.internal;

import androidx.annotation.d_2;

import com.kochava.core.job.dependency.internal.DependencyApi;

/**
 * Dependency API bound to TrackerJobHost, implemented by TrackerJob.
 */
@d_2
public interface TrackerJobSpec extends DependencyApi<TrackerJobHost>
{
}
