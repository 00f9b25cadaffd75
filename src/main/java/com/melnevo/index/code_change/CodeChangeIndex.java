/*
 * Narrows a list of findings to those that finding churn lists report as lying in changed code. It
 * reads every churn list from the project's FindingChurnListIndex and keeps those on this index's
 * branch whose commit time lies after the given timestamp and no later than the read time. It then
 * collects their finding ids and filters the input by them.
 */
package com.melnevo.index.code_change;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

/**
 * Which findings lie in code changed since a time: read from the finding churn of the commits of
 * the branch of this index's access option.
 */
public class CodeChangeIndex extends IndexBase implements IProjectIndex {

	/** Returns the findings that lie in code changed after the timestamp (up to the access option's time). */
	public List<TrackedFinding> reduceToFindingsInChangedCode(List<TrackedFinding> findings, long timestamp)
			throws StorageException {
		Set<String> changed = new HashSet<>();
		// With no history option every branch counts and there is no upper time limit.
		String branch = historyOption == null ? null : historyOption.getBranchName();
		long readTime = historyOption == null ? Long.MAX_VALUE : historyOption.getReadTimestamp();
		// The churn index is opened without an access option; branch and time are tested for each
		// churn list below instead.
		for (FindingChurnList churn : storageSystem.openProjectIndex(FindingChurnListIndex.class, null)
				.getAllEntries().extractSecondList()) {
			long churnTime = churn.getCommit().getTimestamp();
			// With a timestamp of 100 and a read time of 200, a churn list at 100 is excluded,
			// lists at 150 and 200 are included, and one at 250 is excluded.
			if ((branch == null || branch.equals(churn.getCommit().getBranchName())) && churnTime > timestamp
					&& churnTime <= readTime) {
				// Only ids are collected, so a finding that appears in several churn lists is
				// recorded once.
				churn.getFindingsInChangedCode().forEach(finding -> changed.add(finding.getId()));
			}
		}
		// A finding whose id appears in no matching churn list is dropped, so empty input or no
		// matching churn gives an empty result.
		return CollectionUtils.filter(findings, finding -> changed.contains(finding.getId()));
	}
}
