/*
 * Tallies the findings of one category, in total and per group. Each addFinding call raises both
 * tallies, so as long as only addFinding is used, the count equals the sum of the group counts.
 */
package org.solmerio.engine.index.shared;

import java.util.Map;
import java.util.TreeMap;

/** The number of findings of one category, in total and by group. */
public class FindingsSummaryCategoryInfo {

	/** The category. */
	private String name;

	/** The number of findings of the category. */
	private int count;

	/** The number of findings by group. */
	private Map<String, Integer> groups = new TreeMap<>();

	/** Constructor for JSON. */
	protected FindingsSummaryCategoryInfo() {
		// set through fields
	}

	/** Constructor of an empty category. */
	public FindingsSummaryCategoryInfo(String name) {
		this.name = name;
	}

	/** Counts one finding of the group. */
	public void addFinding(String group) {
		count++;
		// merge starts a new group at 1 and adds 1 to an existing one; e.g. the groups A, A and B
		// give {A=2, B=1} and a count of 3.
		groups.merge(group, 1, Integer::sum);
	}

	/** Returns the category. */
	public String getName() {
		return name;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}

	/** Returns the number of findings by group. */
	public Map<String, Integer> getGroups() {
		return groups;
	}
}
