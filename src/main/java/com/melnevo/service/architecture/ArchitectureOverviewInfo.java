/*
 * Carries the overview figures of one architecture as an immutable JSON object: its path, pending
 * change type, whether it is a repository architecture, orphan and violation counts, finding
 * creation setting, and creation and modification timestamps. The convenience constructor turns an
 * EFindingCreationType into its readable name and delegates to the Jackson creator. Equality,
 * hashing and toString consider only the path and the change type.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** JSON friendly overview information of an architecture. */
@ExportToTypeScript
public class ArchitectureOverviewInfo {
	/**
	 * Each name is used both by a field annotation and by the matching creator parameter, which
	 * keeps the written and read JSON keys identical.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String CHANGE_TYPE_PROPERTY = "changeType";
	private static final String IS_REPOSITORY_ARCHITECTURE_PROPERTY = "isRepositoryArchitecture";
	private static final String ORPHANS_PROPERTY = "orphans";
	private static final String VIOLATIONS_PROPERTY = "violations";
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";
	private static final String CREATION_TIMESTAMP_PROPERTY = "creationTimestamp";
	private static final String MODIFICATION_TIMESTAMP_PROPERTY = "modificationTimestamp";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final EArchitecturePendingChangeType changeType;

	@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY)
	private final boolean isRepositoryArchitecture;

	@JsonProperty(ORPHANS_PROPERTY)
	private final int orphans;

	@JsonProperty(VIOLATIONS_PROPERTY)
	private final int violations;

	@JsonProperty(FINDING_CREATION_PROPERTY)
	private final String findingCreation;

	@JsonProperty(CREATION_TIMESTAMP_PROPERTY)
	private final long creationTimestamp;

	@JsonProperty(MODIFICATION_TIMESTAMP_PROPERTY)
	private final long modificationTimestamp;


	/**
	 * Creates ArchitectureOverviewInfo with the given parameters, convenience
	 * constructor.
	 */
	public ArchitectureOverviewInfo(String uniformPath, EArchitecturePendingChangeType changeType,
			boolean isRepositoryArchitecture, int violations, int orphans, EFindingCreationType findingCreation,
			long creationTimestamp, long modificationTimestamp) {
		// findingCreation must be non-null because getReadableName is called on it, and only that
		// readable string is stored and serialized. Both constructors take violations before
		// orphans, so callers must keep that order.
		this(uniformPath, changeType, isRepositoryArchitecture, violations, orphans,
				findingCreation.getReadableName(), creationTimestamp, modificationTimestamp);
	}

	/** Creates an instance of {@link ArchitectureOverviewInfo}. */
	@JsonCreator
	public ArchitectureOverviewInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CHANGE_TYPE_PROPERTY) EArchitecturePendingChangeType changeType,
			@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY) boolean isRepositoryArchitecture,
			@JsonProperty(VIOLATIONS_PROPERTY) int violations, @JsonProperty(ORPHANS_PROPERTY) int orphans,
			@JsonProperty(FINDING_CREATION_PROPERTY) String findingCreation,
			@JsonProperty(CREATION_TIMESTAMP_PROPERTY) long creationTimestamp,
			@JsonProperty(MODIFICATION_TIMESTAMP_PROPERTY) long modificationTimestamp) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
		this.violations = violations;
		this.orphans = orphans;
		this.findingCreation = findingCreation;
		this.creationTimestamp = creationTimestamp;
		this.modificationTimestamp = modificationTimestamp;
	}

	/** Getter for the uniformPath of the architecture. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter for the change type. */
	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		// For example, an info for path a/b.architecture with change type MODIFY prints as
		// "a/b.architecture: MODIFY".
		return uniformPath + ": " + changeType.name();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ArchitectureOverviewInfo) {
			ArchitectureOverviewInfo otherChangeInfo = (ArchitectureOverviewInfo) other;
			// Counts, flags and timestamps are ignored, so two infos for the same path and change
			// type are equal even if their numbers differ. Both fields must be non-null here, or a
			// NullPointerException is thrown.
			return uniformPath.equals(otherChangeInfo.uniformPath)
					&& changeType.equals(otherChangeInfo.changeType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Sums the hash codes of the same two fields that equals compares, so equal instances
		// always hash alike.
		return uniformPath.hashCode() + changeType.hashCode();
	}

	/**
	 * The possible change types for pending architecture information: added,
	 * modified, deleted, or no change has occurred.
	 */
	public enum EArchitecturePendingChangeType {
		/** Architecture was added. */
		ADD,
		/** Architecture was modified. */
		MODIFY,
		/** Architecture was deleted. */
		DELETE,
		/** No changes to architecture. */
		NONE
	}

}
