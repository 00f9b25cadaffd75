package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Names the commits of a branch in stores that keep one entry per commit. */
public abstract class BranchCommitInfoBasedBranchingLayerBase {

	/** Returns the name of the commit: the branch and the time padded to sort by time ("main@0000001000"). */
	public static String createCommitName(String branchName, long timestamp) {
		return branchName + "@" + String.format("%019d", timestamp);
	}

	/** Returns whether the store holds the commit. */
	public static boolean commitExists(String commitName, IStore store) throws StorageException {
		return store.get(StringUtils.stringToBytes(commitName)) != null;
	}
}
