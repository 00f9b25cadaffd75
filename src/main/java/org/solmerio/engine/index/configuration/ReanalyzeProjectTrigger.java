/*
 * Looks up the project, deletes its analysis stores, clears its reanalyzing mark and sends RELOAD,
 * in that order.
 */
package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Starts the analysis of a project anew from its stored configuration and clears its reanalyzing mark: drops all
 * stores of the project but the configuration and the project data (see {@link CopyProjectDataTrigger}).
 */
public class ReanalyzeProjectTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(job.getProject());
		if (projectInfo == null) {
			// With no project entry there is nothing to reanalyze, and no store is touched.
			return;
		}
		// For example, "MetaIndex.store" and "FindingBlacklistIndex.store" are kept; every store
		// that matches neither test is removed.
		indexLayer.openProjectStorageSystem(job.getProject()).removeStores(storeName -> !storeName.startsWith(
				MetaIndex.class.getSimpleName() + ".") && !CopyProjectDataTrigger.holdsProjectData(storeName));
		// The mark is cleared only after the stores are gone, and it is saved before the reload is
		// sent.
		projectInfo.setReanalyzing(false);
		projectIndex.setProject(projectInfo);
		SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
				job.getProject());
	}
}
