/*
 * Builds the list of analysis progress descriptors that progress services return, pairing each
 * revision progress record from a project's progress index with its entry in the repository log
 * index. Records on ignored branches and records whose commit has no log entry are dropped, so the
 * result keeps progress-index order but may be shorter than the progress list.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/** Base class for services returning analysis progress information. */
public abstract class AnalysisProgressServiceBase extends SolmeRioServiceBase {

	/** Creates analysis progress information for the given project. */
	protected List<AnalysisProgressDescriptor> createProgressDescriptors(
			ProjectAnalysisProgressIndex progressIndex,
			RepositoryLogIndex logIndex) throws StorageException {
		List<AnalysisProgressDescriptor> result = new ArrayList<>();
		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {
			// The ignored-branch test comes before the log lookup, so such commits never cost a
			// log index read.
			if (SchedulingConstants.isOnIgnoredBranch(progress.getCommit())) {
				continue;
			}

			RepositoryLogEntry logEntry = logIndex.getEntry(
					progress.getCommit());
			if (logEntry == null) {
				// we have no log entry for this revision
				continue;
			}

			result.add(new AnalysisProgressDescriptor(progress, logEntry));
		}
		return result;
	}

}
