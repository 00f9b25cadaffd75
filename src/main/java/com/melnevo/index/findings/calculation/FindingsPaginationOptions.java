/*
 * Pages a finding list. JAX-RS fills start and max from the query, and selectFindingsRange clamps
 * them to the list before taking a sublist. all() relies on the field defaults (start 0, max -1)
 * to select everything.
 */
package com.melnevo.index.findings.calculation;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;

/** Paging of a finding list: the first index and the maximum number; all findings if both are default. */
public class FindingsPaginationOptions {

	/** The index of the first finding returned. */
	@QueryParam("start")
	@DefaultValue("0")
	private int start;

	/** The maximum number of findings returned; negative for all. */
	@QueryParam("max")
	@DefaultValue("-1")
	private int max = -1;

	/** Returns options that select all findings. */
	public static FindingsPaginationOptions all() {
		return new FindingsPaginationOptions();
	}

	/** Returns the selected range of the findings. */
	public List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings) {
		// start is clamped into the range 0 to size, so a negative start begins at 0 and a start
		// past the end gives an empty list.
		int from = Math.min(Math.max(start, 0), findings.size());
		int to = findings.size();
		if (max >= 0) {
			// For example, with size 10, start 8 and max 5, the range runs from 8 to min(10, 13),
			// which is 10.
			to = Math.min(to, from + max);
		}
		// subList returns a view backed by the input list, not a copy.
		return findings.subList(from, to);
	}
}
