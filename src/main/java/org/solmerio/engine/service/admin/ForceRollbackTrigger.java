package org.solmerio.engine.service.admin;

import java.util.Map;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/**
 * Rolls the analysis results of the job's branch back to before the job's commit: the tracked
 * findings written at or after it, the finding churn of such commits and an analysis state that
 * reaches it are removed.
 */
public class ForceRollbackTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String branch = job.getBranch();
		long timestamp = job.getCommitTimestamp();
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		Map<String, Long> rollback = Map.of(branch, timestamp - 1);
		storage.openBranchingLayer("values", TrackedFindingsIndex.class).performRollback(rollback);
		storage.openBranchingLayer("values", TrackedFindingsByIdIndex.class).performRollback(rollback);
		removeEntriesOfBranch(storage.openProjectIndex(FindingChurnListIndex.class, null), branch, timestamp);
		removeEntriesOfBranch(storage.openProjectIndex(FindingChurnCountIndex.class, null), branch, timestamp);
		BranchAnalysisStateIndex stateIndex = storage.openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState state = stateIndex.getAnalysisState(branch);
		if (state != null && state.getTimestamp() >= timestamp) {
			stateIndex.removeValue(branch);
		}
		getLogger().info("Rolled back the analysis results of branch " + branch + " to before " + timestamp);
	}

	/** Removes the entries keyed by commits of the branch at or after the timestamp. */
	private static void removeEntriesOfBranch(ValueIndexBase<?> index, String branch, long timestamp)
			throws StorageException {
		String prefix = new CommitDescriptor(branch, 0).toString();
		prefix = prefix.substring(0, prefix.length() - 1);
		for (String key : index.getAllKeys()) {
			if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")
					&& Long.parseLong(key.substring(prefix.length())) >= timestamp) {
				index.removeValue(key);
			}
		}
	}
}
