/*
 * Fixes the JobApi host type to TrackerJobHost for tracker jobs.
 */
package com.kochava.tracker.job.internal;

import androidx.annotation.AnyThread;

import com.kochava.core.job.job.internal.JobApi;

@AnyThread
public interface TrackerJobType extends JobApi<TrackerJobHost>
{
}
