package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Deletes a project: removes it from the project index, so that its id can be used again. */
public class DeleteProjectTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		indexLayer.openProjectIndex().removeProject(job.getProject());
	}
}
