/*
 * A Jackson-serializable record of one merge request, as stored by MergeRequestIndex under its
 * identifier. It holds the title and the names of the source and target branches.
 */
package com.melnevo.index.merge_request;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A merge (pull) request of a hosted repository: its identifier, title and the branches it merges. */
public class MergeRequest {

	/** The identifier. */
	@JsonProperty("identifier")
	private final MergeRequestIdentifier identifier;

	/** The title. */
	@JsonProperty("title")
	private final String title;

	/** The branch whose changes are merged. */
	@JsonProperty("sourceBranch")
	private final String sourceBranch;

	/** The branch the changes are merged into. */
	@JsonProperty("targetBranch")
	private final String targetBranch;

	/** Constructor. */
	@JsonCreator
	public MergeRequest(@JsonProperty("identifier") MergeRequestIdentifier identifier,
			@JsonProperty("title") String title, @JsonProperty("sourceBranch") String sourceBranch,
			@JsonProperty("targetBranch") String targetBranch) {
		// Values are stored as given, with no check. getIdentifier must not be null, because
		// MergeRequestIndex builds the store key from its toString.
		this.identifier = identifier;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.targetBranch = targetBranch;
	}

	/** Returns the identifier. */
	public MergeRequestIdentifier getIdentifier() {
		return identifier;
	}

	/** Returns the source branch. */
	public String getSourceBranch() {
		return sourceBranch;
	}

	/** Returns the target branch. */
	public String getTargetBranch() {
		return targetBranch;
	}
}
