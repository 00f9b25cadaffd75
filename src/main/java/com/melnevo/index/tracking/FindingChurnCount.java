/*
 * Holds the three churn counts of a commit as plain numbers, taken once from a FindingChurnList.
 */
package com.melnevo.index.tracking;

/** The numbers of findings that one commit added, removed or touched. */
public class FindingChurnCount {

	/** The number of added findings. */
	private int addedFindings;

	/** The number of findings in changed code. */
	private int findingsInChangedCode;

	/** The number of removed findings. */
	private int removedFindings;

	/** Constructor for JSON. */
	protected FindingChurnCount() {
		// set through fields
	}

	/** Constructor from a churn list. */
	public FindingChurnCount(FindingChurnList churn) {
		// The sizes are copied at construction, so later changes to the churn's lists do not
		// change these counts.
		addedFindings = churn.getAddedFindings().size();
		findingsInChangedCode = churn.getFindingsInChangedCode().size();
		removedFindings = churn.getRemovedFindings().size();
	}

	/** Returns the number of added findings. */
	public int getAddedFindings() {
		return addedFindings;
	}

	/** Returns the number of findings in changed code. */
	public int getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the number of removed findings. */
	public int getRemovedFindings() {
		return removedFindings;
	}

	/** Returns whether the commit changed any finding. */
	public boolean hasFindingsChurn() {
		// Any non-zero count makes this true, for example 0 added, 0 in changed code and 1
		// removed.
		return addedFindings + findingsInChangedCode + removedFindings > 0;
	}
}
