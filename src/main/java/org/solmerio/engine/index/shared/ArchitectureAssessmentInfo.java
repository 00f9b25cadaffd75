/*
 * Holds one architecture assessment as public Jackson-mapped fields. Components carry their
 * elements, files and finding counts, and policies name a source and a target component with the
 * dependencies that break them. Each dependency links two elements and lists the files it appears
 * in. All lists start empty rather than null, so the counting methods work on a freshly built
 * instance, and findingCreation starts as NONE.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EFindingCreationType;

/**
 * The assessment of an architecture: its components with their elements and files, its policies with the
 * dependencies that break them, and the elements in scope that no component holds (orphans).
 */
public class ArchitectureAssessmentInfo {

	/** The uniform path of the architecture, or null. */
	@JsonProperty("uniformPath")
	public String uniformPath;

	/** The name of the architecture, or null. */
	@JsonProperty("name")
	public String name;

	/** Whether the elements are files (else types). */
	@JsonProperty("fileBased")
	public boolean fileBased;

	/** Which findings the architecture creates. */
	@JsonProperty("findingCreation")
	public EFindingCreationType findingCreation = EFindingCreationType.NONE;

	/** Who created the architecture and when, or null. */
	@JsonProperty("creationModificationInfo")
	public ArchitectureCreationModificationInfo creationModificationInfo;

	/** The components, depth first. */
	@JsonProperty("components")
	public List<ComponentAssessment> components = new ArrayList<>();

	/** The policies. */
	@JsonProperty("policies")
	public List<PolicyAssessment> policies = new ArrayList<>();

	/** The elements in scope that no component holds. */
	@JsonProperty("orphans")
	public List<String> orphans = new ArrayList<>();

	/** Returns the number of orphans. */
	public int orphanCount() {
		// Counts list entries, so an orphan listed twice counts twice.
		return orphans.size();
	}

	/** Returns the number of dependencies that break a policy. */
	public int violationCount() {
		// Adds up the violation lists of all policies; e.g. policies with 3 and 0 violations give
		// 3, and a dependency listed under two policies counts twice.
		return policies.stream().mapToInt(policy -> policy.violations.size()).sum();
	}

	/** Returns which findings the architecture creates. */
	public EFindingCreationType getFindingCreation() {
		// The field is public as well, so this getter and direct field access see the same value.
		return findingCreation;
	}

	/** Returns who created the architecture and when, or null. */
	public ArchitectureCreationModificationInfo getCreationModificationInfo() {
		// Null until something sets it, as the field has no default.
		return creationModificationInfo;
	}

	/** The assessment of a component. */
	public static class ComponentAssessment {

		/** The name. */
		@JsonProperty("name")
		public String name;

		/** The elements (types or files). */
		@JsonProperty("elements")
		public List<String> elements = new ArrayList<>();

		/** The files of the elements. */
		@JsonProperty("files")
		public List<String> files = new ArrayList<>();

		/** The number of findings in the files. */
		@JsonProperty("findingCount")
		public int findingCount;
	}

	/** The assessment of a policy. */
	public static class PolicyAssessment {

		/** The name of the source component. */
		@JsonProperty("source")
		public String source;

		/** The name of the target component. */
		@JsonProperty("target")
		public String target;

		/** ALLOW or DENY. */
		@JsonProperty("type")
		public String type;

		/** The dependencies that break the policy. */
		@JsonProperty("violations")
		public List<DependencyAssessment> violations = new ArrayList<>();

		/** The number of dependencies that the policy allows. */
		@JsonProperty("allowedCount")
		public int allowedCount;
	}

	/** A dependency of one element on another, with the files it is found in. */
	public static class DependencyAssessment {

		/** The depending element. */
		@JsonProperty("source")
		public String source;

		/** The element depended on. */
		@JsonProperty("target")
		public String target;

		/** The files of the dependency. */
		@JsonProperty("files")
		public List<String> files = new ArrayList<>();
	}
}
