package org.solmerio.engine.persistence.store.branched;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistorizedStore;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base of branching layers over a raw store written through {@link HistorizedStore}s: each version key there ends
 * with a zero byte, the branch, a zero byte and the 19-digit write time. The commits of the layer are the branches
 * and times that versions were written at. A commit's name and its key are both the branch, a zero byte and the
 * 19-digit time, so commit keys sort by branch, then time.
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase implements IBranchingLayer {

	/** The number of digits of a time. */
	private static final int TIME_DIGITS = 19;

	/** The raw store. */
	protected final IStore rawStore;

	/** Constructor. */
	protected BranchCommitInfoBasedBranchingLayerBase(IStore rawStore) {
		this.rawStore = rawStore;
	}

	/** Returns the name of the commit of the branch (null for unbranched) at the timestamp. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		return ((branchName == null ? "" : branchName) + "\0" + String.format("%019d", timestamp))
				.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the branch and the timestamp of the commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		String name = new String(commitName, StandardCharsets.UTF_8);
		int separator = name.lastIndexOf('\0');
		return new Pair<>(name.substring(0, separator), Long.parseLong(name.substring(separator + 1)));
	}

	/** Returns the branch and the timestamp of the commit key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns the name of the commit of the key. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return commitKey;
	}

	/** Returns the keys of all commits, by branch, then time. */
	public List<byte[]> getCommitKeys() throws StorageException {
		TreeSet<String> names = new TreeSet<>();
		rawStore.scan(new byte[0], (key, value) -> names.add(new String(extractCommitOfVersion(key),
				StandardCharsets.UTF_8)));
		List<byte[]> result = new ArrayList<>();
		names.forEach(name -> result.add(name.getBytes(StandardCharsets.UTF_8)));
		return result;
	}

	/** Returns the keys of the commits of the branch, oldest first. */
	public List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException {
		String branch = branchName == null ? "" : branchName;
		List<byte[]> result = new ArrayList<>();
		for (byte[] key : getCommitKeys()) {
			if (parseCommitKey(key).getFirst().equals(branch)) {
				result.add(key);
			}
		}
		return result;
	}

	/** Returns the newest commit of the branch at or before the timestamp, or null. */
	public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException {
		BranchCommitInfo newest = null;
		for (byte[] key : getCommitKeysForBranch(branchName)) {
			if (parseCommitKey(key).getSecond() <= timestamp) {
				newest = new BranchCommitInfo(extractCommitNameFromCommitKey(key));
			}
		}
		return newest;
	}

	/** Removes all that was written on each branch after its timestamp. */
	public void performRollback(Map<String, Long> timestampsByBranch) throws StorageException {
		List<byte[]> toRemove = new ArrayList<>();
		rawStore.scan(new byte[0], (key, value) -> {
			Pair<String, Long> commit = parseCommitName(extractCommitOfVersion(key));
			Long timestamp = timestampsByBranch.get(commit.getFirst());
			if (timestamp != null && commit.getSecond() > timestamp) {
				toRemove.add(key);
			}
		});
		for (byte[] key : toRemove) {
			rawStore.remove(key);
		}
	}

	/** Returns the branch, the zero byte and the time at the end of the version key. */
	private static byte[] extractCommitOfVersion(byte[] versionKey) {
		int start = versionKey.length - TIME_DIGITS - 2;
		while (start >= 0 && versionKey[start] != 0) {
			start--;
		}
		return Arrays.copyOfRange(versionKey, start + 1, versionKey.length);
	}
}
