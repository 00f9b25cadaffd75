/*
 * Builds a per-category summary from a finding list. One FindingsSummaryCategoryInfo per category
 * name is created when that category first appears, and each finding's group name is passed to it.
 * The TreeMap sorts the categories by name.
 */
package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Counts findings by category and group. */
public class FindingsSummaryCalculator {

	/**
	 * Returns the numbers of the findings by category (sorted by name) and group. The categories
	 * are known only from findings (there is no check schema), so includeCategoriesWithoutFindings
	 * adds none.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean includeCategoriesWithoutFindings, FindingsCalculationInfo calculationInfo) {
		Map<String, FindingsSummaryCategoryInfo> categories = new TreeMap<>();
		for (TrackedFinding finding : findings) {
			// computeIfAbsent passes the category name to the FindingsSummaryCategoryInfo
			// constructor the first time that category appears.
			categories.computeIfAbsent(finding.getCategoryName(), FindingsSummaryCategoryInfo::new)
					.addFinding(finding.getGroupName());
		}
		// An empty finding list gives an empty summary.
		return new ArrayList<>(categories.values());
	}
}
