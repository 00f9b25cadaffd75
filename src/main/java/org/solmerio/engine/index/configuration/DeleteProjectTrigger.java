/*
 * Removes every store of the job's project, then removes its entry from the project index.
 */
package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Deletes a project: removes its stores and its entry in the project index, so that its id can be used again. */
public class DeleteProjectTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The stores go first; if removing them fails, the project entry stays in place.
		indexLayer.openProjectStorageSystem(job.getProject()).removeStores(storeName -> true);
		indexLayer.openProjectIndex().removeProject(job.getProject());
	}
}
