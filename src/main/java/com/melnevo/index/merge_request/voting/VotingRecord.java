/*
 * Records one vote on a merge request: the source commit voted on, the merge request identifier,
 * the decision and the reason. Jackson writes and reads it through VotingRecordIndex, which keys
 * it by the commit.
 */
package com.melnevo.index.merge_request.voting;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A vote cast on a merge request for the commit of its source branch: approved or not, with the reason. */
public class VotingRecord {

	/** The commit of the source branch that was voted on. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The merge request. */
	@JsonProperty("mergeRequest")
	private final MergeRequestIdentifier mergeRequest;

	/** Whether the vote approves the merge request. */
	@JsonProperty("approved")
	private final boolean approved;

	/** Why the vote was cast so. */
	@JsonProperty("reason")
	private final String reason;

	/** Constructor. */
	@JsonCreator
	public VotingRecord(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("mergeRequest") MergeRequestIdentifier mergeRequest,
			@JsonProperty("approved") boolean approved, @JsonProperty("reason") String reason) {
		this.commit = commit;
		this.mergeRequest = mergeRequest;
		this.approved = approved;
		this.reason = reason;
	}

	/** Returns the commit of the source branch that was voted on. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Reads as "repo#12 approved: no new findings" or "repo#12 not approved: ...". Through
		// string concatenation, a null reason prints as "null".
		return mergeRequest + " " + (approved ? "approved" : "not approved") + ": " + reason;
	}
}
