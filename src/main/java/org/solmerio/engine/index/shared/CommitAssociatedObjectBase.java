/*
 * Base class for stored objects tied to a commit: subclasses hand the commit to the constructor,
 * and objects are ordered only by that commit's timestamp. The commit can be replaced through
 * setCommit, which changes the object's place in any sorted collection that holds it.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A stored object that belongs to the commit that produced it; such objects are ordered by the commit's time. */
public abstract class CommitAssociatedObjectBase implements Comparable<CommitAssociatedObjectBase> {

	/** The commit. */
	@JsonProperty("commit")
	private CommitDescriptor commit;

	/** Constructor. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp of the commit. */
	@JsonIgnore
	public long getTimestamp() {
		// Reads through to the commit, so the commit must be set before this method or compareTo
		// is called.
		return commit.getTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		// The branch plays no part here, so objects on two branches at the same millisecond
		// compare as 0, whereas CommitDescriptor.compareTo would tell them apart.
		return Long.compare(getTimestamp(), other.getTimestamp());
	}
}
