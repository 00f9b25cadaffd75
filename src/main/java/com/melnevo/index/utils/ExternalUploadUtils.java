/*
 * Picks a free commit for an external upload by moving the proposed commit's timestamp forward
 * until no external-results layer sits there.
 */
package com.melnevo.index.utils;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;

/** Utilities for external uploads. */
public class ExternalUploadUtils {

	/**
	 * Returns the commit an upload proposed for the given commit is stored at. With the code commit offset, an upload
	 * never shares its commit with earlier external results: it moves one millisecond later until the commit is free.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor proposedCommit,
			CommitLayeringBranchingLayer externalResults, boolean useCodeCommitOffset) throws StorageException {
		CommitDescriptor commit = proposedCommit;
		// Without the offset flag the proposed commit is returned as is; with it, existing layers
		// at t and t+1 lead to t+2.
		while (useCodeCommitOffset && externalResults.getLayer(commit) != null) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}
}
