/*
 * Serves one finding by id under a project's findings path in three forms: the stored finding, the
 * finding with its birth and death diffs from the base class, and its siblings. Each method first
 * turns the optional commit into a history access option and reads the finding through
 * readFinding. That read fails with a not-found error for an unknown id and refreshes the death
 * commit from the branch head. Siblings are collected by scanning every entry of the tracked
 * findings index at that same point in history.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Returns a single finding by its id, with the changes that introduced and removed it, and its siblings.
 */
@Path("api/projects/{project}/findings/{id}")
public class FindingsService extends FindingsIntroductionRemovalServiceBase implements IFindingsServiceApi {

	/** {@inheritDoc} */
	@Override
	public TrackedFinding getFinding(String id, UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
		return readFinding(id, determineHistoryOption(commitDescriptor));
	}

	/** {@inheritDoc} */
	@Override
	public TrackedFindingWithDiffInfo getFindingWithDiffInfo(String id, UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException {
		// The diff info is built after the death commit was refreshed from the head, so the
		// removal diff can refer to a death later than the requested commit.
		return createFindingWithDiffInfo(readFinding(id, determineHistoryOption(commitDescriptor)));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Siblings are the other alive findings of the same partition with the same category, group and message.
	 */
	@Override
	public List<TrackedFinding> getFindingSiblings(String id, UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException {
		// Both the finding and the index scan use this option, so siblings are compared as of the
		// same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commitDescriptor);
		TrackedFinding finding = readFinding(id, historyAccessOption);
		List<TrackedFinding> siblings = new ArrayList<>();
		// extractSecondList yields the value lists of all index entries and every finding in each
		// list is tested, so the cost grows with all findings of the project.
		for (List<TrackedFinding> findings : openProjectIndex(TrackedFindingsIndex.class, historyAccessOption)
				.getAllEntries().extractSecondList()) {
			for (TrackedFinding candidate : findings) {
				// The finding itself is excluded by id; the partition is compared with
				// Objects.equals, so two null partitions count as equal, while group name and
				// message are compared with equals.
				if (!candidate.getId().equals(id)
						&& Objects.equals(candidate.getFindingIndexPartition(), finding.getFindingIndexPartition())
						&& candidate.getQualifiedGroupName().equals(finding.getQualifiedGroupName())
						&& candidate.getMessage().equals(finding.getMessage())) {
					siblings.add(candidate);
				}
			}
		}
		return siblings;
	}

	/** Returns the finding with the id as stored at the history access option. */
	private TrackedFinding readFinding(String id, HistoryAccessOption historyAccessOption) throws StorageException {
		TrackedFinding finding = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption).getValue(id);
		if (finding == null) {
			// JAX-RS turns NotFoundException into a 404 response, so callers never receive a null
			// finding.
			throw new NotFoundException("Finding with ID '" + id + "' not found.");
		}
		// A finding read in the past may have died since: its death commit is the one at the branch head.
		openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(historyAccessOption.getBranchName()))
				.updateDeathCommits(List.of(finding));
		return finding;
	}
}
