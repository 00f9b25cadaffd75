/*
 * Extends the task base with what a snapshot holds: the instance name, a map from project id to
 * that project's properties as name-to-value strings, and the ids of comparisons that use it as
 * local snapshot. The snapshot trigger fills the property map and stores the object. The
 * comparison trigger reads the maps of a local and a remote snapshot and compares them value by
 * value.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.InstanceComparisonTaskBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A snapshot of an instance: for each project, its properties by name, as compared with another instance. */
public class InstanceComparisonSnapshotCreation
		extends InstanceComparisonTaskBase<InstanceComparisonSnapshotCreationOptions> {

	/** The name of the instance. */
	@JsonProperty("instanceName")
	private String instanceName;

	/** The properties of each project by name, by project id. */
	@JsonProperty("projectProperties")
	private Map<String, Map<String, String>> projectProperties = new TreeMap<>();

	/** The ids of the comparisons with this snapshot as local snapshot. */
	@JsonProperty("associatedComparisonComputationIds")
	private List<String> associatedComparisonComputationIds = new ArrayList<>();

	/** Constructor for deserialization. */
	private InstanceComparisonSnapshotCreation() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public InstanceComparisonSnapshotCreation(String id, InstanceComparisonSnapshotCreationOptions options,
			String instanceName) {
		super(id, options);
		this.instanceName = instanceName;
	}

	/** Returns the name of the instance. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns the properties of each project by name, by project id. */
	public Map<String, Map<String, String>> getProjectProperties() {
		// Returns the live map, which the snapshot trigger fills with putAll; it starts as a
		// TreeMap, which keeps project ids sorted.
		return projectProperties;
	}

	/** Returns the ids of the comparisons with this snapshot as local snapshot. */
	public List<String> getAssociatedComparisonComputationIds() {
		return associatedComparisonComputationIds;
	}

	/** Adds the id of a comparison with this snapshot as local snapshot. */
	public void addAssociatedComparisonComputationId(String comparisonId) {
		// There is no duplicate check, so adding an id twice stores it twice.
		associatedComparisonComputationIds.add(comparisonId);
	}

	/** Removes the id of a comparison. */
	public void removeAssociatedComparisonComputationId(String comparisonId) {
		// List.remove(Object) drops only the first equal id and does nothing if none is present.
		associatedComparisonComputationIds.remove(comparisonId);
	}
}
