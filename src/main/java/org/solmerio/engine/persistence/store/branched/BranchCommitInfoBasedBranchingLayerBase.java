/*
 * Converts between commits and the two text forms that branching layers use. The store key is the
 * branch, a zero character and a 19-digit timestamp; the readable name is the branch, "@" and the
 * same digits. Subclasses build keys with createCommitKey and turn scanned keys into names with
 * extractCommitNameFromCommitKey.
 */
package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base of the branching layers that keep one entry per commit in a raw store, under a commit key: the branch name, a
 * zero character and the zero-padded timestamp, so that the keys of a branch sort by time. The name of a commit is
 * the branch, "@" and the padded timestamp.
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase {

	/** The separator between branch and timestamp. */
	private static final char SEPARATOR = '\0';

	/** Returns the commit key of the commit. */
	public static byte[] createCommitKey(CommitDescriptor commit) {
		// Example: branch "main" at 42 gives "main", a zero character, 17 zeros and "42". Padding
		// to 19 digits, the width of the largest long, makes text order equal time order for
		// non-negative timestamps.
		return StringUtils.stringToBytes(getBranchPrefix(commit.getBranchName())
				+ String.format("%019d", commit.getTimestamp()));
	}

	/** Returns the branch name and timestamp of a commit key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		String key = StringUtils.bytesToString(commitKey);
		// The last separator is used, so the timestamp is always what follows it. An empty branch
		// part, as written for the null branch, comes back as null.
		int separator = key.lastIndexOf(SEPARATOR);
		String branch = key.substring(0, separator);
		return new Pair<>(branch.isEmpty() ? null : branch, Long.parseLong(key.substring(separator + 1)));
	}

	/** Returns the prefix of the commit keys of the branch. */
	protected static String getBranchPrefix(String branchName) {
		// A null branch gives just the zero character, so its keys sort before those of every
		// named branch.
		return (branchName == null ? "" : branchName) + SEPARATOR;
	}

	/** Returns the name of the commit: the branch and the time padded to sort by time ("main@0000001000"). */
	public static String createCommitName(String branchName, long timestamp) {
		return branchName + "@" + String.format("%019d", timestamp);
	}

	/** Returns the branch name and timestamp of a commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		String name = StringUtils.bytesToString(commitName);
		int separator = name.lastIndexOf('@');
		String branch = name.substring(0, separator);
		// A null branch is written as "null" by string concatenation and read back as null here.
		// The last "@" is used, so branch names that contain "@" survive.
		return new Pair<>(branch.equals("null") ? null : branch, Long.parseLong(name.substring(separator + 1)));
	}

	/** Returns the name of the commit of the key. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		Pair<String, Long> commit = parseCommitKey(commitKey);
		return StringUtils.stringToBytes(createCommitName(commit.getFirst(), commit.getSecond()));
	}

	/** Returns whether the store holds the commit. */
	public static boolean commitExists(String commitName, IStore store) throws StorageException {
		return store.get(StringUtils.stringToBytes(commitName)) != null;
	}
}
