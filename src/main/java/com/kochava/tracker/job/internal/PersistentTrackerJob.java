/*
 * Base for tracker jobs of type Persistent on the IO queue whose hooks are all fixed. Every
 * override here is final, so subclasses supply only a name, tags and a logger. Such a job always
 * runs, never waits, completes at once with a Void result, and does nothing on finish or cancel.
 */
package com.kochava.tracker.job.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.WorkerThread;

import com.kochava.core.job.job.internal.JobAction;
import com.kochava.core.job.job.internal.JobResult;
import com.kochava.core.job.job.internal.JobResultApi;
import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.job.job.internal.JobWaitPolicy;
import com.kochava.core.job.job.internal.JobWaitPolicyApi;
import com.kochava.core.log.internal.DiagnosticLogger;
import com.kochava.core.task.internal.TaskQueue;

import java.util.List;

@AnyThread
public abstract class PersistentTrackerJob extends TypedTrackerJob<Void>
{
	public PersistentTrackerJob(@NonNull final String jobName,
			@NonNull final List<String> tags,
			@NonNull final DiagnosticLogger logger) {
		// Passes no instance id, so the shorter TypedTrackerJob constructor supplies one.
		super(jobName, tags, JobType.Persistent, TaskQueue.IO, logger);
	}

	@NonNull
	@Override
	@WorkerThread
	protected final JobResultApi<Void> onExecute(@NonNull final TrackerJobHost jobHost,
			@NonNull final JobAction action) {
		// No work is done here; the result carries no data because the type parameter is Void.
		return JobResult.buildComplete();
	}

	@Override
	@WorkerThread
	protected final void onFinish(@NonNull final TrackerJobHost jobHost,
			@Nullable final Void aVoid,
			final boolean wasSuccess,
			final boolean isTimeout)
	{
	}

	@Override
	@WorkerThread
	protected final void onCancel(@NonNull final TrackerJobHost jobHost) {
	}

	@NonNull
	@Override
	@WorkerThread
	protected final JobWaitPolicyApi getWaitPolicy(@NonNull final TrackerJobHost jobHost) {
		return JobWaitPolicy.buildNone();
	}

	@Override
	@WorkerThread
	protected final boolean shouldRunJob(@NonNull final TrackerJobHost jobHost) {
		// No condition is checked, so the job is never skipped.
		return true;
	}
}
