/*
 * Holds a list of tracked findings together with three counts (not blacklisted, tolerated, false
 * positives) that the caller supplies. The counts are never derived from the list and never
 * checked against it. The list can be swapped later while the counts, being final, keep their
 * first values.
 */
package com.melnevo.index.findings.calculation;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/** A list of findings with the counts of the findings that are not blacklisted, tolerated and false positives. */
public class FindingsWithCount {

	/** The findings. */
	private List<TrackedFinding> findings;

	/** The number of findings not blacklisted. */
	private final long nonBlacklistedFindingsCount;

	/** The number of tolerated findings. */
	private final long toleratedFindingsCount;

	/** The number of false positives. */
	private final long falsePositivesCount;

	/** Constructor. */
	public FindingsWithCount(List<TrackedFinding> findings, long nonBlacklistedFindingsCount,
			long toleratedFindingsCount, long falsePositivesCount) {
		// The list is stored as given, without a copy, so later changes the caller makes to it
		// show through getFindings.
		this.findings = findings;
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	/** Returns the findings. */
	public List<TrackedFinding> getFindings() {
		return findings;
	}

	/** Replaces the findings (the counts stay). */
	public void setFindings(List<TrackedFinding> findings) {
		// Only the list changes here. After a call, the three counts may describe a different list
		// than the one getFindings returns.
		this.findings = findings;
	}

	/** Returns the number of findings not blacklisted. */
	public long getNonBlacklistedFindingsCount() {
		return nonBlacklistedFindingsCount;
	}

	/** Returns the number of tolerated findings. */
	public long getToleratedFindingsCount() {
		return toleratedFindingsCount;
	}

	/** Returns the number of false positives. */
	public long getFalsePositivesCount() {
		return falsePositivesCount;
	}
}
