package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.architecture.scope.DependencyPolicy.EPolicyType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;

/** An architecture in the JSON form of the architecture editor. */
public class ArchitectureInfo {

	/** The name. */
	@JsonProperty("name")
	public String name;

	/** Whether the elements are files (else types). */
	@JsonProperty("fileBased")
	public boolean fileBased;

	/** Which findings the assessment creates. */
	@JsonProperty("findingCreation")
	public EFindingCreationType findingCreation = EFindingCreationType.NONE;

	/** The pattern of the elements in scope. */
	@JsonProperty("scopeIncludePattern")
	public String scopeIncludePattern = ".*";

	/** The pattern of the elements left out of scope. */
	@JsonProperty("scopeExcludePattern")
	public String scopeExcludePattern = "";

	/** Who created the architecture. */
	@JsonProperty("createdBy")
	public String createdBy;

	/** The time of creation. */
	@JsonProperty("creationDate")
	public long creationDate;

	/** The time of the last modification. */
	@JsonProperty("modificationDate")
	public long modificationDate;

	/** The top-level components. */
	@JsonProperty("components")
	public List<ComponentInfo> components = new ArrayList<>();

	/** The policies. */
	@JsonProperty("policies")
	public List<PolicyInfo> policies = new ArrayList<>();

	/** A component in the JSON form of the architecture editor. */
	public static class ComponentInfo {

		/** The name. */
		@JsonProperty("name")
		public String name;

		/** The horizontal position. */
		@JsonProperty("x")
		public int x;

		/** The vertical position. */
		@JsonProperty("y")
		public int y;

		/** The width. */
		@JsonProperty("width")
		public int width;

		/** The height. */
		@JsonProperty("height")
		public int height;

		/** The stereotype. */
		@JsonProperty("stereotype")
		public EStereotype stereotype = EStereotype.NONE;

		/** The include patterns. */
		@JsonProperty("includes")
		public List<String> includes = new ArrayList<>();

		/** The exclude patterns. */
		@JsonProperty("excludes")
		public List<String> excludes = new ArrayList<>();

		/** The sub-components. */
		@JsonProperty("components")
		public List<ComponentInfo> components = new ArrayList<>();
	}

	/** A policy in the JSON form of the architecture editor. */
	public static class PolicyInfo {

		/** The name of the source component. */
		@JsonProperty("source")
		public String source;

		/** The name of the target component. */
		@JsonProperty("target")
		public String target;

		/** The type. */
		@JsonProperty("type")
		public EPolicyType type = EPolicyType.ALLOW;
	}
}
