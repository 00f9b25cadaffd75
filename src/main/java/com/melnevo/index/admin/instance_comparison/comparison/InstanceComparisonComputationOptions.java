/*
 * Immutable settings of one comparison. Jackson builds them through the annotated constructor,
 * because the fields are final and there is no no-argument constructor. The comparison trigger
 * uses the local snapshot id to find a stored snapshot, the credentials to reach the remote
 * instance, and the remote snapshot id to pick the remote snapshot.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

/** What a comparison compares: a local snapshot with a snapshot of the remote instance. */
public class InstanceComparisonComputationOptions {

	/** The remote instance. */
	@JsonProperty("remoteInstance")
	private final InstanceCredentials remoteInstance;

	/** The id of the local snapshot. */
	@JsonProperty("localSnapshotId")
	private final String localSnapshotId;

	/** The id (or a prefix of it) of the remote snapshot; empty if the remote instance has only one. */
	@JsonProperty("remoteSnapshotId")
	private final String remoteSnapshotId;

	/** The user who asked for the comparison. */
	@JsonProperty("username")
	private final String username;

	/** Constructor. */
	@JsonCreator
	public InstanceComparisonComputationOptions(@JsonProperty("remoteInstance") InstanceCredentials remoteInstance,
			@JsonProperty("localSnapshotId") String localSnapshotId,
			@JsonProperty("remoteSnapshotId") String remoteSnapshotId, @JsonProperty("username") String username) {
		this.remoteInstance = remoteInstance;
		this.localSnapshotId = localSnapshotId;
		// A null or empty remote id makes the trigger list the remote ids and require exactly one;
		// an id starting with "legacy-" makes it fail at once.
		this.remoteSnapshotId = remoteSnapshotId;
		this.username = username;
	}

	/** Returns the remote instance. */
	public InstanceCredentials getRemoteInstance() {
		return remoteInstance;
	}

	/** Returns the id of the local snapshot. */
	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	/** Returns the id (or a prefix of it) of the remote snapshot, or empty. */
	public String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	/** Returns the user who asked for the comparison. */
	public String getUsername() {
		return username;
	}
}
