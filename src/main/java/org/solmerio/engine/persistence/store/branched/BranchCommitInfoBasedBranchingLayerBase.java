package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Names the commits of a branch in stores that keep one entry per commit. The branching layers key each commit by
 * the branch name, a zero character and the zero-padded timestamp, so that the keys of a branch sort by time; the
 * name of a commit in such a layer is its key.
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase {

	/** The separator between branch and timestamp in a commit key. */
	private static final char SEPARATOR = '\0';

	/** Returns the name of the commit: the branch and the time padded to sort by time ("main@0000001000"). */
	public static String createCommitName(String branchName, long timestamp) {
		return branchName + "@" + String.format("%019d", timestamp);
	}

	/** Returns whether the store holds the commit. */
	public static boolean commitExists(String commitName, IStore store) throws StorageException {
		return store.get(StringUtils.stringToBytes(commitName)) != null;
	}

	/** Returns the commit key of the commit. */
	public static byte[] createCommitKey(CommitDescriptor commit) {
		return StringUtils.stringToBytes(
				getBranchPrefix(commit.getBranchName()) + String.format("%019d", commit.getTimestamp()));
	}

	/** Returns the branch name and timestamp of a commit key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		String key = StringUtils.bytesToString(commitKey);
		int separator = key.lastIndexOf(SEPARATOR);
		String branch = key.substring(0, separator);
		return new Pair<>(branch.isEmpty() ? null : branch, Long.parseLong(key.substring(separator + 1)));
	}

	/** Returns the branch name and timestamp of a commit name of a branching layer. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		return parseCommitKey(commitName);
	}

	/** Returns the name of the commit of the key in a branching layer. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return commitKey;
	}

	/** Returns the prefix of the commit keys of the branch. */
	protected static String getBranchPrefix(String branchName) {
		return (branchName == null ? "" : branchName) + SEPARATOR;
	}
}
