/*
 * Holds the commit and three lists of tracked findings for one commit's churn, and merges the
 * lists into one map by finding id.
 */
package com.melnevo.index.tracking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/** The findings that one commit added, removed or touched (in changed code). */
public class FindingChurnList {

	/** The commit. */
	private CommitDescriptor commit;

	/** The added findings. */
	private List<TrackedFinding> addedFindings = new ArrayList<>();

	/** The findings in changed code. */
	private List<TrackedFinding> findingsInChangedCode = new ArrayList<>();

	/** The removed findings. */
	private List<TrackedFinding> removedFindings = new ArrayList<>();

	/** Constructor for JSON. */
	protected FindingChurnList() {
		// set through fields
	}

	/** Constructor of an empty churn. */
	public FindingChurnList(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the added findings. */
	public List<TrackedFinding> getAddedFindings() {
		// The getters hand out the lists themselves, not copies, so adding to a returned list
		// changes this churn.
		return addedFindings;
	}

	/** Returns the findings in changed code. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the removed findings. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns all findings of the churn by id. */
	public Map<String, TrackedFinding> getAllFindings() {
		Map<String, TrackedFinding> all = new LinkedHashMap<>();
		// Insertion order follows added, changed code, then removed. An id in several lists keeps
		// its first position but the finding object from the last list, because LinkedHashMap put
		// on an existing key replaces the value and keeps the order.
		for (List<TrackedFinding> list : List.of(addedFindings, findingsInChangedCode, removedFindings)) {
			list.forEach(finding -> all.put(finding.getId(), finding));
		}
		return all;
	}
}
