/*
 * Holds a commit reference before it is resolved against a project: an optional branch and a
 * timestamp that may be the head marker. valueOf turns query-parameter strings into it by handing
 * the work to a utility class, and toString writes it back in the same syntax.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

/**
 * A commit as the user wrote it: an optional branch (null means the default branch, which is
 * only known once resolved) and a timestamp, {@link HistoryAccessOption#HEAD} for the head.
 */
public class UnresolvedCommitDescriptor {

	/** The branch, or null if none was given. */
	private final String branchName;

	/** The timestamp in milliseconds, or {@link HistoryAccessOption#HEAD}. */
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public UnresolvedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/**
	 * Parses a commit as query parameters give it ("branch:timestamp", "branch:HEAD", "timestamp"
	 * or "branch"); a wrong one is a bad request.
	 */
	public static UnresolvedCommitDescriptor valueOf(String commit) {
		// Parsing rules and error handling live entirely in the utility.
		return UnresolvedCommitDescriptorUtils.parseCommit(commit);
	}

	/** Returns the branch, or null if none was given. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp in milliseconds, or {@link HistoryAccessOption#HEAD}. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the commit in the syntax it is parsed from, e.g. "main:HEAD" or "1000". */
	@Override
	public String toString() {
		// A null branch omits both prefix and colon: branch "main" with the head marker gives
		// "main:HEAD", and no branch with 1000 gives "1000".
		return (branchName == null ? "" : branchName + ":")
				+ (timestamp == HistoryAccessOption.HEAD ? "HEAD" : String.valueOf(timestamp));
	}
}
