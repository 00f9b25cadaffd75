/*
 * Sorts a list of tracked findings in place by the sort-by and sort-order of the request options.
 * A name matching an ESortProperty constant, compared without regard to case, uses that constant's
 * comparator; any other name is taken as the key of a finding property. The order is ascending
 * unless descending is asked for, in which case the whole comparator is reversed, null placement
 * included.
 */
package com.melnevo.service.findings;

import java.util.Comparator;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.ESortOrder;

import com.melnevo.service.findings.options.ESortProperty;
import com.melnevo.service.findings.options.FindingSortOptions;

/** Sorts finding lists as the sort options ask. */
public class FindingsSortUtils {

	/**
	 * Sorts the findings in place by the sort-by of the options: a {@link ESortProperty} (any case)
	 * or else the name of a finding property; unsorted if none is given.
	 */
	public static void sortFindings(List<TrackedFinding> findings, FindingSortOptions sortOptions) {
		String sortBy = sortOptions.getSortBy();
		// A null or empty sort-by leaves the list in the order it came.
		if (sortBy == null || sortBy.isEmpty()) {
			return;
		}
		Comparator<TrackedFinding> comparator = createComparator(sortBy);
		if (sortOptions.getSortOrder() == ESortOrder.DESCENDING) {
			// Reversing also flips nullsLast: findings with values "b", none and "a" come out a,
			// b, none ascending but none, b, a descending.
			comparator = comparator.reversed();
		}
		findings.sort(comparator);
	}

	/** Returns the comparator of the sort property or of the finding property with the name. */
	private static Comparator<TrackedFinding> createComparator(String sortBy) {
		for (ESortProperty property : ESortProperty.values()) {
			if (property.name().equalsIgnoreCase(sortBy)) {
				return property.createComparator();
			}
		}
		// Names other than a constant may hold only word characters, dots and hyphens; anything
		// else is rejected with a 400 Bad Request.
		if (!sortBy.matches("[\\w.-]+")) {
			throw new BadRequestException("Invalid sort property: " + sortBy);
		}
		// Findings lacking the property give null and sort after all others in ascending order.
		return Comparator.comparing(finding -> finding.getProperties().get(sortBy),
				Comparator.nullsLast(Comparator.naturalOrder()));
	}
}
