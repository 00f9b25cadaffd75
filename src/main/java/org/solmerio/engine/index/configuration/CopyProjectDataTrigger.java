/*
 * Runs as a project job: job.getProject() is the source project id and job.getArgument() the
 * target id. execute copies the data stores, rewrites the option keys prefixed with the source id,
 * and only then resumes and reloads the target, so the target's options are final before it is
 * reloaded. holdsProjectData is shared with ReanalyzeProjectTrigger, which keeps the same stores
 * when it clears a project.
 */
package org.solmerio.engine.index.configuration;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.option.ProjectOptionIndex;

import java.util.List;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Copies the project data (see {@link #PROJECT_DATA_INDEXES}) of the job's project to the new project named by the
 * job argument, with the project options under the new project's id, then resumes the new project so that its
 * analysis starts; the analysis merges the copied uploads.
 */
public class CopyProjectDataTrigger extends ProjectTriggerBase {

	/**
	 * The indexes of the project data beyond the configuration that the analysis does not make: the finding blacklist,
	 * the external uploads (not the results merged from them) and the project options. A copy takes them over, and a
	 * reanalysis keeps them.
	 */
	private static final List<Class<?>> PROJECT_DATA_INDEXES = List.of(FindingBlacklistIndex.class,
			ExternalAnalysisImportSessionIndex.class, ExternalAnalysisPartitionIndex.class,
			ExternalAnalysisStatusIndex.class, ExternalResultsPartitionLastUpdateIndex.class,
			ExternalArchitectureUploadIndex.class, ProjectOptionIndex.class);

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Only stores that pass holdsProjectData are copied from the source storage system into
		// the target's.
		indexLayer.openProjectStorageSystem(job.getProject()).copyStores(CopyProjectDataTrigger::holdsProjectData,
				indexLayer.openProjectStorageSystem(job.getArgument()));
		// The target's option index is opened because the copied keys still carry the source
		// project id.
		ProjectOptionIndex options = indexLayer.openNonHistorizedProjectIndex(ProjectOptionIndex.class,
				job.getArgument());
		for (String key : options.getAllKeys()) {
			// With source "alpha" and target "beta", the key "alpha:limit" becomes "beta:limit";
			// the colon keeps a key such as "alphabet:x" from matching, and the substring keeps
			// the colon.
			if (key.startsWith(job.getProject() + ":")) {
				options.setValue(job.getArgument() + key.substring(job.getProject().length()), options.getValue(key));
				// The new key is written before the old one is removed, so a failure between the
				// two calls leaves both keys rather than neither.
				options.removeValue(key);
			}
		}
		ProjectSchedulingFilter.resumeProjectIfPaused(job.getArgument(), indexLayer.openGlobalStorageSystem());
		SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
				job.getArgument());
	}

	/** Returns whether the project store with the name ("Index.store") holds project data. */
	public static boolean holdsProjectData(String storeName) {
		// "FindingBlacklistIndex.store" matches, but "FindingBlacklistIndexOld.store" does not,
		// because of the dot after the name. Matching uses the simple class name, so renaming an
		// index class changes which stores count as project data.
		return PROJECT_DATA_INDEXES.stream().anyMatch(index -> storeName.startsWith(index.getSimpleName() + "."));
	}
}
