/*
 * Builds the finding churn of one issue. It checks that the issue exists, finds the issue's
 * commits and derives a branch from them. It then loads the stored churn, or an empty one anchored
 * at the latest commit of that branch. Before returning, it refreshes the death commits and
 * locations of the added and changed-code findings from the branch head.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;

import javax.ws.rs.NotFoundException;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for services querying the finding churn for a given issue. */
public class FindingChurnByIssueServiceBase extends ApiBase {

	/** Returns the finding churn for the given issue ID. */
	protected FindingChurnList getFindingChurn(String issueId) throws StorageException {
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		// An unknown issue ID ends the request with a not-found error before any other index is
		// opened.
		if (issueHistoryIndex.getById(issueId) == null) {
			throw new NotFoundException("Unknown issue with ID '" + issueId + "'.");
		}

		RepositoryCommitIssueMappingIndex mappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class,
				null);
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		// The branch is derived before the churn is loaded, because both the empty fallback and
		// the later refresh need it.
		String branch = determineIssueBranch(issueCommits);
		FindingChurnListIndex findingChurnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		FindingChurnList findingChurnList = FindingsServiceUtils
				.getFindingChurnForIssue(issueId, findingChurnListIndex, mappingIndex)
				.orElse(createEmptyFindingsChurn(branch));
		updateDeathCommitsAndLocations(branch, findingChurnList);
		return findingChurnList;
	}

	private static FindingChurnList createEmptyFindingsChurn(String branch) {
		return new FindingChurnList(CommitDescriptor.latestOnBranch(branch));
	}

	/** Determines the branch an issue was affecting. May return the default branch. */
	private String determineIssueBranch(List<CommitDescriptor> issueCommits) throws StorageException {
		// The branch of the last issue commit is used. If extraction yields null, the Optional
		// falls back to the project's default branch.
		return Optional.ofNullable(FirstLastCommit.extractFromList(issueCommits))
				.map(firstLastCommit -> firstLastCommit.lastCommit.getBranchName()).orElse(getDefaultBranchName());
	}

	/**
	 * Updates the {@link FindingChurnList} to account for a different death commit of findings alive
	 * at the HEAD timestamp and updates the finding locations.
	 */
	private void updateDeathCommitsAndLocations(String branch, FindingChurnList findingChurnList)
			throws StorageException {
		List<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
		List<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
		// An empty churn returns early, so the tracked-findings index is never opened.
		if (addedFindings.isEmpty() && findingsInChangedCode.isEmpty()) {
			return;
		}
		List<TrackedFinding> allFindings = CollectionUtils.unionList(addedFindings, findingsInChangedCode);
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branch);
		// Each stored finding is matched against its current state at the branch head. The death
		// commit is copied only when the index sets one, and the location is always copied.
		openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead).updateFindingProperties(allFindings,
				(oldFinding, currentFinding) -> {
					TrackedFindingsByIdIndex.updateDeathCommitIfSet(oldFinding, currentFinding);
					oldFinding.setLocation(currentFinding.getLocation());
				});
	}
}
