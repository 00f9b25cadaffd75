/*
 * Describes how findings changed between two commits, either in full (three lists, their counts
 * and an optional summary by category) or by numbers only (counts with empty lists). Every factory
 * goes through createNumeric, which sets the counts, and create then replaces the empty lists with
 * copies of its inputs, so in a full delta the counts equal the list sizes at creation. Jackson
 * fills the fields directly through the protected no-argument constructor.
 */
package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * The change of the findings between two commits: added findings, findings in changed code and
 * removed findings, their numbers and a summary by category (null if not computed). A numeric
 * delta keeps only the numbers.
 */
public class FindingDelta {

	/** The findings added. */
	private List<TrackedFinding> addedFindings = new ArrayList<>();

	/** The findings that stayed but lie in changed code. */
	private List<TrackedFinding> findingsInChangedCode = new ArrayList<>();

	/** The findings removed. */
	private List<TrackedFinding> removedFindings = new ArrayList<>();

	/** The number of added findings. */
	private int numberOfAddedFindings;

	/** The number of findings in changed code. */
	private int numberOfFindingsInChangedCode;

	/** The number of removed findings. */
	private int numberOfRemovedFindings;

	/** The summary by category, or null. */
	private List<FindingsSummaryCategoryInfo> findingsSummary;

	/** Constructor for JSON. */
	protected FindingDelta() {
		// set through fields
	}

	/** Creates a delta with lists and summary. */
	public static FindingDelta create(List<TrackedFinding> added, List<TrackedFinding> inChangedCode,
			List<TrackedFinding> removed, List<FindingsSummaryCategoryInfo> summary) {
		// The counts are taken from the input sizes before any copying; e.g. 2 added, 0 in changed
		// code and 1 removed give the counts 2, 0 and 1.
		FindingDelta delta = createNumeric(added.size(), inChangedCode.size(), removed.size());
		// Copies are stored, so later changes to the caller's lists neither alter the delta nor
		// break its match with the counts.
		delta.addedFindings = new ArrayList<>(added);
		delta.findingsInChangedCode = new ArrayList<>(inChangedCode);
		delta.removedFindings = new ArrayList<>(removed);
		// The summary list is stored as passed, without a copy; null means no summary was
		// computed.
		delta.findingsSummary = summary;
		return delta;
	}

	/** Creates a delta with lists but no summary. */
	public static FindingDelta createWithoutSummary(List<? extends TrackedFinding> added,
			List<? extends TrackedFinding> inChangedCode, List<? extends TrackedFinding> removed) {
		// Copying into new ArrayLists turns lists of a TrackedFinding subtype into the
		// List<TrackedFinding> that create requires; create then copies them once more.
		return create(new ArrayList<>(added), new ArrayList<>(inChangedCode), new ArrayList<>(removed), null);
	}

	/** Creates a delta of numbers only, with empty lists. */
	public static FindingDelta createNumeric(int added, int inChangedCode, int removed) {
		// The lists keep their empty initial values, so a numeric delta reports counts with no
		// findings behind them, e.g. counts 3, 1 and 0 with three empty lists.
		FindingDelta delta = new FindingDelta();
		delta.numberOfAddedFindings = added;
		delta.numberOfFindingsInChangedCode = inChangedCode;
		delta.numberOfRemovedFindings = removed;
		return delta;
	}

	/** Returns the added findings. */
	public List<TrackedFinding> getAddedFindings() {
		// Returns the internal list, so changes by the caller alter the delta without updating its
		// count.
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

	/** Returns the number of added findings. */
	public int getNumberOfAddedFindings() {
		return numberOfAddedFindings;
	}

	/** Returns the number of findings in changed code. */
	public int getNumberOfFindingsInChangedCode() {
		return numberOfFindingsInChangedCode;
	}

	/** Returns the number of removed findings. */
	public int getNumberOfRemovedFindings() {
		return numberOfRemovedFindings;
	}

	/** Returns the summary by category, or null. */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary() {
		return findingsSummary;
	}
}
