package com.kochava.tracker.job.internal;

import androidx.annotation.d_2;

import com.kochava.core.job.job.internal.JobApi;

/**
 * Job API bound to TrackerJobHost, implemented by TypedTrackerJob.
 */
@d_2
public interface TrackerJobType extends JobApi<TrackerJobHost>
{
}
