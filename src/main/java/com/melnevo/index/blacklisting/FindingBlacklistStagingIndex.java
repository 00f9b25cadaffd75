/*
 * Keeps staged commits in one store and an applied marker per commit in a second store, both keyed
 * by the same commit name. setCommitInfo stages a commit, getUnappliedCommits returns staged
 * commits without a marker, and markApplied adds the marker. A commit is therefore returned on
 * every call until it is marked. Nothing here deletes entries from either store.
 */
package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The blacklist commits that wait to be applied to the {@link FindingBlacklistIndex}, by commit
 * name in the store "finding-blacklist-staging"; applied ones are marked in the store "applied".
 */
public class FindingBlacklistStagingIndex extends IndexBase implements IProjectIndex {

	/** The store of the commits. */
	public static final String STAGING_STORE = "finding-blacklist-staging";

	/** Stores the commit under its name. */
	public void setCommitInfo(FindingBlacklistCommit commit) throws StorageException {
		// Staging a second commit with the same branch and timestamp overwrites the first under
		// the same key. If that name was already marked applied, the new commit is never returned.
		getStore(STAGING_STORE).put(StringUtils.stringToBytes(getName(commit)), serializeValue(commit));
	}

	/** Returns the commits not yet applied, in the order of their names. */
	public List<FindingBlacklistCommit> getUnappliedCommits() throws StorageException {
		IStore applied = getStore("applied");
		List<byte[][]> raw = new ArrayList<>();
		// An empty prefix scans every key. Entries are collected first and checked against the
		// applied store afterwards, outside the scan callback.
		getStore(STAGING_STORE).scan(new byte[0], (key, value) -> raw.add(new byte[][] { key, value }));
		List<FindingBlacklistCommit> commits = new ArrayList<>();
		for (byte[][] entry : raw) {
			// Only the presence of a key counts as applied; the stored value is not inspected.
			if (applied.get(entry[0]) == null) {
				commits.add(deserializeValue(entry[1], FindingBlacklistCommit.class));
			}
		}
		return commits;
	}

	/** Marks the commit as applied. */
	public void markApplied(FindingBlacklistCommit commit) throws StorageException {
		// The one-byte value is only a marker, and its content is never read.
		getStore("applied").put(StringUtils.stringToBytes(getName(commit)), new byte[] { 1 });
	}

	/** Returns the name of the commit. */
	private static String getName(FindingBlacklistCommit commit) {
		return BranchCommitInfoBasedBranchingLayerBase.createCommitName(commit.getCommit().getBranchName(),
				commit.getCommit().getTimestamp());
	}

	/** Opens a plain (not historized) store of this index. */
	private IStore getStore(String name) throws StorageException {
		return storageSystem.openStoreChecked(name, FindingBlacklistStagingIndex.class, storageSystem, true, null);
	}
}
