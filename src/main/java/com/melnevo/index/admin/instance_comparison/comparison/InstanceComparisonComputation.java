/*
 * Extends the task base with the list of ProjectDifference records that a comparison run fills in.
 * The comparison trigger adds to the list returned by getDifferences and then stores the whole
 * object, so the list is the object's own, not a copy.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.InstanceComparisonTaskBase;

import java.util.ArrayList;
import java.util.List;

/** A comparison of a local with a remote snapshot, and the differences found. */
public class InstanceComparisonComputation extends InstanceComparisonTaskBase<InstanceComparisonComputationOptions> {

	/** The differences found. */
	@JsonProperty("differences")
	private List<ProjectDifference> differences = new ArrayList<>();

	/** Constructor for deserialization. */
	private InstanceComparisonComputation() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public InstanceComparisonComputation(String id, InstanceComparisonComputationOptions options) {
		super(id, options);
	}

	/** Returns the differences found. */
	public List<ProjectDifference> getDifferences() {
		// Returns the live list, which callers append to directly. It starts empty, so a
		// comparison that found nothing still returns a list.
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
			// Two shapes occur. A project present on one side only gives property null and the
			// values "exists" and null, e.g. (p2, null, null, "exists") for a project only the
			// remote has. A differing property gives its two values, and either value is null
			// where that side lacks the property.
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
