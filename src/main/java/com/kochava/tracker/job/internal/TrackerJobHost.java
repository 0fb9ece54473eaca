/*
 * Bundles what tracker jobs receive as their host: the profile, instance state, data points,
 * sessions, privacy manager and throttle. The constructor is private, so instances come only from
 * create. Every field is public and final, and each is set exactly once there.
 */
package com.kochava.tracker.job.internal;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import com.kochava.core.job.internal.JobHost;
import com.kochava.tracker.datapoint.internal.DataPointManager;
import com.kochava.tracker.internal.InstanceState;
import com.kochava.tracker.privacy.profile.internal.PrivacyProfileManager;
import com.kochava.tracker.profile.internal.TrackerProfile2;

import app.throttle.Throttle;

@AnyThread
public final class TrackerJobHost extends JobHost
{
	@NonNull public final TrackerProfile2 profile;
	@NonNull public final InstanceState tracker;
	@NonNull public final DataPointManager datapoints;
	@NonNull public final com.kochava.tracker.session.internal.SessionManager session;
	@NonNull public final PrivacyProfileManager privacy;
	@NonNull public final Throttle environment;

	private TrackerJobHost(@NonNull final TrackerProfile2 profile,
			@NonNull final InstanceState tracker,
			@NonNull final DataPointManager datapoints,
			@NonNull final com.kochava.tracker.session.internal.SessionManager session,
			@NonNull final PrivacyProfileManager privacy,
			@NonNull final Throttle environment) {
		// The JobHost base takes its context from the tracker's InstanceState, so the tracker
		// argument is read before any field is assigned.
		super(tracker.getContext());
		this.profile = profile;
		this.tracker = tracker;
		this.datapoints = datapoints;
		this.session = session;
		this.privacy = privacy;
		this.environment = environment;
	}

	@NonNull
	public static TrackerJobHost create(@NonNull final TrackerProfile2 profile,
			@NonNull final InstanceState tracker,
			@NonNull final DataPointManager datapoints,
			@NonNull final com.kochava.tracker.session.internal.SessionManager session,
			@NonNull final PrivacyProfileManager privacy,
			@NonNull final Throttle environment) {
		// Static factory and the only way to build a host outside this class.
		return new TrackerJobHost(profile, tracker, datapoints, session, privacy, environment);
	}
}
