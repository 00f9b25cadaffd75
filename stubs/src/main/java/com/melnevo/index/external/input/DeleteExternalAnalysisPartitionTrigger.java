// Stand-in for the analysis engine's deletion of a partition of external uploads: it removes every upload session of
// the partition named by the job's argument with what its integration merged.
package com.melnevo.index.external.input;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;

/** Removes all upload sessions of the partition given as argument. */
public class DeleteExternalAnalysisPartitionTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		for (ExternalAnalysisSessionInfo session : storage
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null).getSessionInfos()) {
			if (job.getArgument().equals(session.getPartition())) {
				DeleteExternalAnalysisResultTrigger.deleteUpload(storage, session);
			}
		}
	}
}
