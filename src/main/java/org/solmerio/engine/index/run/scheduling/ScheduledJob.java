/*
 * Pairs a queued job with the time its queue key stands for, as built by
 * ProjectAnalysisProgressIndex.createLocalDurableSet.
 */
package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.core.JobDescriptor;

/** A job waiting in a queue, with the time it was queued. */
public class ScheduledJob {

	/** The job. */
	private final JobDescriptor job;

	/** When it was queued (milliseconds since the epoch). */
	private final long scheduledTimestamp;

	/** Constructor. */
	public ScheduledJob(JobDescriptor job, long scheduledTimestamp) {
		// Both values are kept as given and never changed afterwards.
		this.job = job;
		this.scheduledTimestamp = scheduledTimestamp;
	}

	/** Returns the job. */
	public JobDescriptor getJob() {
		return job;
	}

	/** Returns when it was queued (milliseconds since the epoch). */
	public long getScheduledTimestamp() {
		return scheduledTimestamp;
	}
}
