/*
 * Groups analysis groups under a name, and Jackson reads and writes the name and groups
 * properties. The group list is final but mutable, and it changes through addGroup, removeGroup or
 * the list returned by getGroups.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A quality indicator of an analysis profile (e.g. "Code Anomalies"): a named list of analysis groups. */
public class QualityIndicator {

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** The analysis groups. */
	@JsonProperty("groups")
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the analysis groups. */
	public List<AnalysisGroup> getGroups() {
		// The live list is returned, so changes a caller makes to it change the indicator.
		return groups;
	}

	/** Adds an analysis group. */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}

	/** Removes the analysis group of the same name. */
	public void removeGroup(AnalysisGroup group) {
		// Only the first match found by equals is removed, and nothing happens if there is none.
		groups.remove(group);
	}
}
