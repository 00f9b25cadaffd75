package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A stored object that belongs to the commit that produced it. */
public abstract class CommitAssociatedObjectBase {

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}
}
