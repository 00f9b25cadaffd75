package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Copies the data of the job's project to the new project named by the job argument, then resumes the new project
 * so that its analysis starts. The project data beyond the configuration (uploads, exclusions) belongs to the
 * analysis; none is kept yet.
 */
public class CopyProjectDataTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		ProjectSchedulingFilter.resumeProjectIfPaused(job.getArgument(), indexLayer.openGlobalStorageSystem());
		SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
				job.getArgument());
	}
}
