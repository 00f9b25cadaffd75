// Stand-in for the analysis engine's voting on merge requests: instead of posting the vote to the hosting platform,
// it decides it from the findings that the head of the source branch holds in the files the merge request changed,
// and records it.
package com.melnevo.index.merge_request;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** Votes on merge requests: approved if the changed files hold no findings at the head of the source branch. */
public class MergeRequestVoter {

	/** Votes on the merge request for the head of its source branch and records the vote. */
	public static void vote(CommitResolvingStorageSystem storage, MergeRequestIdentifier identifier,
			String sourceBranch, List<String> changedFiles) throws StorageException {
		Optional<ParentedCommitDescriptor> head = storage.openProjectIndex(CommitDescriptorIndex.class, null)
				.getLatestCommitForBranch(sourceBranch);
		if (head.isEmpty()) {
			return;
		}
		TrackedFindingsIndex findingsIndex = storage.openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readHead(sourceBranch));
		int findings = 0;
		for (String path : changedFiles) {
			List<TrackedFinding> fileFindings = findingsIndex.getValue(path);
			findings += fileFindings == null ? 0 : fileFindings.size();
		}
		CommitDescriptor commit = new CommitDescriptor(sourceBranch, head.get().getTimestamp());
		storage.openProjectIndex(VotingRecordIndex.class, null).addRecord(new VotingRecord(commit, identifier,
				findings == 0, findings + " findings in " + changedFiles.size() + " changed files"));
	}
}
