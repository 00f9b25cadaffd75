/*
 * Computes finding deltas between two commits of a branch. computeUnfilteredDelta reads the alive
 * findings at both commits through FindingsServiceUtils and splits them by id into added, removed
 * and kept. It then narrows kept to the findings in code changed after the start, using the
 * CodeChangeIndex at the end commit. applyFilter cuts each of the three lists with the basic
 * filter settings and recomputes the summary, and getNumericDeltaOnly reduces any delta to its
 * three counts.
 */
package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.code_change.CodeChangeIndex;

/** Computes the change of the findings of a path between two commits of a branch. */
public class FindingDeltaCalculator {

	/**
	 * Returns the delta from start to end: findings alive at the end but not at the start are
	 * added, alive at the start but not at the end removed, and alive at both but touched by a
	 * commit after the start in changed code. With numericDeltaOnly no summary is computed; the
	 * lists stay for the filters, which reduce the delta to its numbers at the end.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			FindingsCalculationInfo calculationInfo, boolean numericDeltaOnly) throws StorageException {
		CommitResolvingStorageSystem storage = calculationInfo.getStorageSystem();
		// Findings are matched across commits only by id, so a finding whose message or location
		// changed but whose id stayed counts as kept.
		Map<String, TrackedFinding> startFindings = readFindings(storage, uniformPath, start);
		Map<String, TrackedFinding> endFindings = readFindings(storage, uniformPath, end);
		List<TrackedFinding> added = new ArrayList<>();
		List<TrackedFinding> removed = new ArrayList<>();
		List<TrackedFinding> kept = new ArrayList<>();
		// Each id is considered once, since readFindings already merged findings with the same id.
		for (TrackedFinding finding : endFindings.values()) {
			if (startFindings.containsKey(finding.getId())) {
				kept.add(finding);
			} else {
				added.add(finding);
			}
		}
		for (TrackedFinding finding : startFindings.values()) {
			if (!endFindings.containsKey(finding.getId())) {
				removed.add(finding);
			}
		}
		// The index is opened at the end commit so that it sees all commits up to the end; only
		// changes after the start timestamp count. A kept finding in untouched code appears in
		// none of the three lists.
		List<TrackedFinding> inChangedCode = storage.openProjectIndex(CodeChangeIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()))
				.reduceToFindingsInChangedCode(kept, start.getTimestamp());
		// The summary is left null, but the full lists are still passed, so applyFilter can filter
		// them before getNumericDeltaOnly strips them.
		if (numericDeltaOnly) {
			return FindingDelta.create(added, inChangedCode, removed, null);
		}
		// The summary counts all three lists together, without categories that have no findings.
		return FindingDelta.create(added, inChangedCode, removed, FindingsSummaryCalculator
				.createFindingsSummary(combine(added, inChangedCode, removed), false, calculationInfo));
	}

	/**
	 * Returns the delta with only the findings that pass the category and group filters, the hidden assessments and
	 * the message regex; the summary is recomputed.
	 */
	public static FindingDelta applyFilter(FindingDelta delta, BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo) {
		// The same filter applies to all three lists, so a filtered-out category disappears from
		// added, changed and removed alike.
		List<TrackedFinding> added = filter(delta.getAddedFindings(), filterSettings);
		List<TrackedFinding> inChangedCode = filter(delta.getFindingsInChangedCode(), filterSettings);
		List<TrackedFinding> removed = filter(delta.getRemovedFindings(), filterSettings);
		return FindingDelta.create(added, inChangedCode, removed, FindingsSummaryCalculator
				.createFindingsSummary(combine(added, inChangedCode, removed), false, calculationInfo));
	}

	/** Returns the findings that pass the category and group filters, the hidden assessments and the message regex. */
	private static List<TrackedFinding> filter(List<TrackedFinding> findings, BasicFindingsFilterSettings filterSettings) {
		// A null or empty regex gives a null pattern and disables the message check; an invalid
		// regex becomes a bad request.
		Pattern pattern = FindingFilterUtils.compile(filterSettings.getRegex());
		// Category and group filters run first; then a finding is dropped if its assessment is
		// hidden or if the pattern finds no match anywhere in its message.
		return CollectionUtils.filter(FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings),
				finding -> !filterSettings.getHiddenAssessments().contains(finding.getAssessment())
						&& (pattern == null || pattern.matcher(finding.getMessage()).find()));
	}

	/** Returns the delta with its numbers only. */
	public static FindingDelta getNumericDeltaOnly(FindingDelta delta) {
		// Only the three counts are kept; the lists and the summary are dropped.
		return FindingDelta.createNumeric(delta.getNumberOfAddedFindings(), delta.getNumberOfFindingsInChangedCode(),
				delta.getNumberOfRemovedFindings());
	}

	/** Returns the alive findings of the path at the commit by id. */
	private static Map<String, TrackedFinding> readFindings(CommitResolvingStorageSystem storage, String uniformPath,
			CommitDescriptor commit) throws StorageException {
		// A LinkedHashMap keeps the order in which the paths and findings were read.
		Map<String, TrackedFinding> findings = new LinkedHashMap<>();
		for (List<TrackedFinding> list : FindingsServiceUtils.getFindingsArchitectureAware(storage,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()), uniformPath)
				.extractSecondList()) {
			// A finding read under a later path replaces an earlier one with the same id.
			list.forEach(finding -> findings.put(finding.getId(), finding));
		}
		return findings;
	}

	/** Returns the three lists as one. */
	private static List<TrackedFinding> combine(List<TrackedFinding> added, List<TrackedFinding> inChangedCode,
			List<TrackedFinding> removed) {
		// Removed findings come first, then findings in changed code, then added ones; the summary
		// sorts by category, so this order does not affect it.
		List<TrackedFinding> all = new ArrayList<>(removed);
		all.addAll(inChangedCode);
		all.addAll(added);
		return all;
	}
}
