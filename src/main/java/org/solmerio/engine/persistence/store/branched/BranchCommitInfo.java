/*
 * Wraps the byte form of a commit name, "branch@padded timestamp". Branch and timestamp are parsed
 * again through BranchCommitInfoBasedBranchingLayerBase.parseCommitName on every call rather than
 * stored.
 */
package org.solmerio.engine.persistence.store.branched;

import org.solmerio.lib.commons.collections.Pair;

/** A commit of a branching layer: its name (branch and timestamp, see {@link BranchCommitInfoBasedBranchingLayerBase}). */
public class BranchCommitInfo {

	/** The name of the commit. */
	private final byte[] commitName;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName) {
		this.commitName = commitName;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the branch of the commit. */
	public String getBranchName() {
		// A branch written as "null" comes back as null.
		return parse().getFirst();
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return parse().getSecond();
	}

	/** Returns the branch and timestamp of the name. */
	private Pair<String, Long> parse() {
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName);
	}
}
