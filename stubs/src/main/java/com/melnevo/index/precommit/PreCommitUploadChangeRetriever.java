// Stand-in for the analysis engine's pre-commit analysis: runs the stand-in checks (FindingsCheck) on the new and
// changed files of each pending pre-commit upload, tracks their findings from those of the parent commit
// (FindingTracker) and records the churn and the analysis state of the user's pre-commit branch.
package com.melnevo.index.precommit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.worker.FindingTracker;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** Analyses the pending pre-commit uploads of the job's project. */
public class PreCommitUploadChangeRetriever extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		for (String branch : storage.openProjectIndex(PreCommitUploadStagingIndex.class, null).takePendingBranches()) {
			PreCommitUploadCommit upload = storage.openProjectIndex(PreCommitUploadStagingIndex.class,
					HistoryAccessOption.readHead(branch)).getCommitInfo();
			if (upload != null) {
				analyze(storage, upload);
			}
		}
	}

	/** Tracks the findings of the upload from its parent and records the churn and the branch's state. */
	private void analyze(CommitResolvingStorageSystem storage, PreCommitUploadCommit upload) throws StorageException {
		CommitDescriptor parent = upload.getParentCommit();
		TrackedFindingsIndex parentIndex = storage.openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));
		Map<String, String> contents = new HashMap<>(upload.getNewFiles());
		contents.putAll(upload.getChangedFiles());
		Map<String, List<TrackedFinding>> parentFindings = new HashMap<>();
		for (String path : contents.keySet()) {
			putFindings(parentFindings, path, parentIndex.getValue(path));
		}
		for (String path : upload.getDeletedFiles()) {
			putFindings(parentFindings, path, parentIndex.getValue(path));
		}
		FindingChurnList churn = FindingTracker.trackChanges(upload.getCommit(), parentFindings, contents,
				upload.getDeletedFiles());
		storage.openProjectIndex(FindingChurnListIndex.class, null).setEntry(churn);
		storage.openProjectIndex(FindingChurnCountIndex.class, null).setEntry(upload.getCommit(),
				new FindingChurnCount(churn));
		storage.openProjectIndex(BranchAnalysisStateIndex.class, null).setAnalysisState(
				upload.getCommit().getBranchName(), new AnalysisState(upload.getTimestamp(), EAnalysisState.LIVE_ANALYSIS));
		getLogger().info("Analysed the pre-commit upload of " + upload.getUser() + ": " + contents.size()
				+ " files, " + churn.getAddedFindings().size() + " findings added");
	}

	/** Puts the findings of the path into the map if there are any. */
	private static void putFindings(Map<String, List<TrackedFinding>> findings, String path, List<TrackedFinding> list) {
		if (list != null) {
			findings.put(path, list);
		}
	}
}
