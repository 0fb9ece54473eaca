/*
 * Binds the core Job to TrackerJobHost and the TrackerJobType interface, leaving the post-data
 * type open; PersistentTrackerJob sets it to Void.
 */
package com.kochava.tracker.job.internal;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import com.kochava.core.job.job.internal.Job;
import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.DiagnosticLogger;
import com.kochava.core.task.internal.TaskQueue;

import java.util.List;

@AnyThread
public abstract class TypedTrackerJob<JobHostPostDataType> extends Job<TrackerJobHost, JobHostPostDataType> implements TrackerJobType
{
	public TypedTrackerJob(@NonNull String name,
			@NonNull String instanceId,
			@NonNull List<String> tags,
			@NonNull JobType jobType,
			@NonNull TaskQueue taskQueue,
			@NonNull DiagnosticLogger logger)
	{
		// All six arguments go straight to the core Job.
		super(name, instanceId, tags, jobType, taskQueue, logger);
	}

	public TypedTrackerJob(@NonNull String name,
			@NonNull List<String> tags,
			@NonNull JobType jobType,
			@NonNull TaskQueue taskQueue,
			@NonNull DiagnosticLogger logger)
	{
		// For jobs that have no instance id: passes an empty one to the full constructor.
		this(name, "", tags, jobType, taskQueue, logger);
	}
}
