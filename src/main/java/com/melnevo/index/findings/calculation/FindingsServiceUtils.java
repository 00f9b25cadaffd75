/*
 * Reads findings from the tracked-findings and churn indexes. getFindingsArchitectureAware maps a
 * path, possibly under an architecture, to a code path and returns the findings of that path and
 * of its subtree. getFindingChurnForIssue merges the churn lists of an issue's commits by finding
 * id into one list.
 */
package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** Reads the findings of paths. */
public class FindingsServiceUtils {

	/**
	 * Returns the findings of the path and of all paths below it, by path; a path below an
	 * architecture is read as the code path it names.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			CommitResolvingStorageSystem storageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		// The architecture prefix is stripped so that the path names the code path it refers to.
		String path = ArchitectureMetricsUtils.removeArchitecturePathPrefix(new UniformPath(uniformPath));
		TrackedFindingsIndex index = storageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		// An empty path is the root, so all entries are returned.
		if (path.isEmpty()) {
			return index.getAllEntries();
		}
		// The prefix query alone would also return siblings: for "a/b" it would return "a/bc". The
		// filter keeps only "a/b" itself and paths under "a/b/".
		return index.getEntriesStartingWith(path).filter(
				(findingPath, findings) -> findingPath.equals(path) || findingPath.startsWith(path + "/"));
	}

	/**
	 * Returns the finding churn of all commits that name the issue, in commit order: a finding added and later removed
	 * within the issue drops out; empty if no commit of the issue has a churn.
	 */
	public static Optional<FindingChurnList> getFindingChurnForIssue(String issueId,
			FindingChurnListIndex findingChurnListIndex, RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		// The commits are copied into a new list and sorted there, so the index's own collection
		// is left untouched; commit order is needed so that a removal can cancel an earlier add.
		List<CommitDescriptor> commits = new ArrayList<>(mappingIndex.getCommitsForIssue(issueId));
		Collections.sort(commits);
		FindingChurnList result = null;
		Map<String, TrackedFinding> added = new LinkedHashMap<>();
		Map<String, TrackedFinding> changed = new LinkedHashMap<>();
		Map<String, TrackedFinding> removed = new LinkedHashMap<>();
		for (CommitDescriptor commit : commits) {
			FindingChurnList churn = findingChurnListIndex.getEntry(commit);
			// Commits without a churn entry are skipped and do not affect the result commit.
			if (churn == null) {
				continue;
			}
			// Replaced for each commit that has a churn, so the result carries the last such
			// commit.
			result = new FindingChurnList(commit);
			// A finding added again replaces its earlier entry.
			churn.getAddedFindings().forEach(finding -> added.put(finding.getId(), finding));
			// putIfAbsent keeps the first occurrence of a finding in changed code.
			churn.getFindingsInChangedCode().forEach(finding -> changed.putIfAbsent(finding.getId(), finding));
			for (TrackedFinding finding : churn.getRemovedFindings()) {
				// A removal cancels an add from an earlier commit of the issue: a finding added in
				// c1 and removed in c2 is reported nowhere. Only findings that were not added
				// within the issue are reported as removed.
				if (added.remove(finding.getId()) == null) {
					removed.put(finding.getId(), finding);
				}
				changed.remove(finding.getId());
			}
		}
		if (result == null) {
			return Optional.empty();
		}
		// A finding both added and changed within the issue counts only as added.
		added.keySet().forEach(changed::remove);
		// The new churn list is filled by adding to the lists its getters return.
		result.getAddedFindings().addAll(added.values());
		result.getFindingsInChangedCode().addAll(changed.values());
		result.getRemovedFindings().addAll(removed.values());
		return Optional.of(result);
	}
}
