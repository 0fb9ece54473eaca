/*
 * Fixes the DependencyApi host type to TrackerJobHost for tracker dependencies.
 */
package com.kochava.tracker.job.internal;

import androidx.annotation.AnyThread;

import com.kochava.core.job.dependency.internal.DependencyApi;

@AnyThread
public interface TrackerJobSpec extends DependencyApi<TrackerJobHost>
{
}
