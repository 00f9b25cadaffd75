/*
 * Base for project jobs; the job descriptor must be set with setJob before the trigger runs, as
 * nothing else assigns it.
 */
package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.core.JobDescriptor;

/** A job that runs for one project, as scheduled by a {@link JobDescriptor}. */
public abstract class ProjectTriggerBase extends PrivilegedTriggerBase {

	/** The job, set before the trigger runs. */
	protected JobDescriptor job;

	/** Sets the job. */
	public void setJob(JobDescriptor job) {
		this.job = job;
	}
}
