// Stand-in for the analysis engine's deletion of one external upload: it removes the merged external results of the
// upload commit named by the job's argument.
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisResultIndex;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;

/** Removes the external results of the upload commit given as argument ("branch:timestamp"). */
public class DeleteExternalAnalysisResultTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptor.valueOf(job.getArgument());
		openResults(indexLayer.openProjectStorageSystem(job.getProject()))
				.removeLayer(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()));
	}

	/** Opens the external results of the project. */
	static CommitLayeringBranchingLayer openResults(SchemaAwareStorageSystem storage) throws StorageException {
		return new CommitLayeringBranchingLayer(storage.openStoreChecked(ExternalAnalysisResultIndex.RESULTS_STORE,
				ExternalAnalysisResultIndex.class, storage, true, null));
	}
}
