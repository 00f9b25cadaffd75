package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A snapshot of an instance: for each project, its properties by name, as compared with another instance. */
public class InstanceComparisonSnapshotCreation {

	/** The id. */
	@JsonProperty("id")
	private String id;

	/** The options. */
	@JsonProperty("options")
	private InstanceComparisonSnapshotCreationOptions options;

	/** The name of the instance. */
	@JsonProperty("instanceName")
	private String instanceName;

	/** When the snapshot was asked for (milliseconds since 1970). */
	@JsonProperty("createdOn")
	private long createdOn;

	/** The state. */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** Why the creation failed, or null. */
	@JsonProperty("errorMessage")
	private String errorMessage;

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
		this.id = id;
		this.options = options;
		this.instanceName = instanceName;
		this.createdOn = System.currentTimeMillis();
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the options. */
	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	/** Returns the name of the instance. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns when the snapshot was asked for. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Returns the state. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Returns why the creation failed, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Sets the state and, for a failure, the reason. */
	public void setStatus(EInstanceComparisonStatus status, String errorMessage) {
		this.status = status;
		this.errorMessage = errorMessage;
	}

	/** Returns the properties of each project by name, by project id. */
	public Map<String, Map<String, String>> getProjectProperties() {
		return projectProperties;
	}

	/** Returns the ids of the comparisons with this snapshot as local snapshot. */
	public List<String> getAssociatedComparisonComputationIds() {
		return associatedComparisonComputationIds;
	}

	/** Adds the id of a comparison with this snapshot as local snapshot. */
	public void addAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.add(comparisonId);
	}

	/** Removes the id of a comparison. */
	public void removeAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.remove(comparisonId);
	}
}
