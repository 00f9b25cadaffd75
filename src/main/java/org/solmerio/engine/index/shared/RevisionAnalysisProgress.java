/*
 * An immutable snapshot of one commit's analysis state, built by Jackson or directly and only read
 * afterwards through the getters.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** How far the analysis of one commit has come: the commit, the finished share (0 to 1) and a description. */
public class RevisionAnalysisProgress {

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The finished share of the analysis, from 0 to 1. */
	@JsonProperty("progress")
	private final double progress;

	/** What the analysis is doing, or why it failed. */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	@JsonCreator
	public RevisionAnalysisProgress(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("progress") double progress, @JsonProperty("description") String description) {
		this.commit = commit;
		// The value is stored without a range check, so whatever the caller passes is returned
		// unchanged; for example, 0.25 means a quarter of the analysis is done.
		this.progress = progress;
		this.description = description;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the finished share. */
	public double getProgress() {
		return progress;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
}
