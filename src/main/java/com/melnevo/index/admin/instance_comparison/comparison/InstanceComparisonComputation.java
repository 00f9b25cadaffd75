package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.util.ArrayList;
import java.util.List;

/** A comparison of a local with a remote snapshot, and the differences found. */
public class InstanceComparisonComputation {

	/** The id. */
	@JsonProperty("id")
	private String id;

	/** The options. */
	@JsonProperty("options")
	private InstanceComparisonComputationOptions options;

	/** When the comparison was asked for (milliseconds since 1970). */
	@JsonProperty("createdOn")
	private long createdOn;

	/** The state. */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** Why the comparison failed, or null. */
	@JsonProperty("errorMessage")
	private String errorMessage;

	/** The differences found. */
	@JsonProperty("differences")
	private List<ProjectDifference> differences = new ArrayList<>();

	/** Constructor for deserialization. */
	private InstanceComparisonComputation() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public InstanceComparisonComputation(String id, InstanceComparisonComputationOptions options) {
		this.id = id;
		this.options = options;
		this.createdOn = System.currentTimeMillis();
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the options. */
	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

	/** Returns when the comparison was asked for. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Returns the state. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Returns why the comparison failed, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Sets the state and, for a failure, the reason. */
	public void setStatus(EInstanceComparisonStatus status, String errorMessage) {
		this.status = status;
		this.errorMessage = errorMessage;
	}

	/** Returns the differences found. */
	public List<ProjectDifference> getDifferences() {
		return differences;
	}

	/** A property of a project that differs; a missing project or property has the value null. */
	public static class ProjectDifference {

		/** The project. */
		@JsonProperty("project")
		private String project;

		/** The property, or null if the project is missing on one side. */
		@JsonProperty("property")
		private String property;

		/** The local value. */
		@JsonProperty("localValue")
		private String localValue;

		/** The remote value. */
		@JsonProperty("remoteValue")
		private String remoteValue;

		/** Constructor for deserialization. */
		private ProjectDifference() {
			// Fields are set by Jackson.
		}

		/** Constructor. */
		public ProjectDifference(String project, String property, String localValue, String remoteValue) {
			this.project = project;
			this.property = property;
			this.localValue = localValue;
			this.remoteValue = remoteValue;
		}

		/** Returns the project. */
		public String getProject() {
			return project;
		}

		/** Returns the property, or null. */
		public String getProperty() {
			return property;
		}

		/** Returns the local value. */
		public String getLocalValue() {
			return localValue;
		}

		/** Returns the remote value. */
		public String getRemoteValue() {
			return remoteValue;
		}
	}
}
