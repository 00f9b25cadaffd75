/*
 * Stores per-commit data in one raw store and derives the list of commits from the keys alone.
 * Every raw key ends with a commit key: on its own for whole layers (getLayer, putLayer,
 * removeLayer), or after a zero byte for entries written through the historized view.
 * getCommitKeys scans all keys and cuts out the commit keys with extractCommitKey, and the lookups
 * by branch and time build on it. performRollback removes keys by the same rule and, when a
 * rollback storage was given, logs what it removed.
 */
package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.RollbackLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistorizedStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A branching layer that keeps one layer of data per commit, such as the external analysis results of an upload:
 * either as one value under the commit key, or as the values written through the {@link HistorizedStore} views of
 * {@link #openStore(HistoryAccessOption)}, whose keys end with a zero byte and the commit key. A view of a branch and
 * time sees the layers below it. The commits of the layer are those that data was written at.
 */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase implements IBranchingLayer {

	/** The number of digits of a timestamp in a commit key. */
	private static final int TIME_DIGITS = 19;

	/** The raw store of the layers by commit key. */
	private final IStore rawStore;

	/** The storage system whose rollback log records the rollbacks, null for none. */
	private final SchemaAwareStorageSystem rollbackLogStorage;

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore rawStore) {
		this(rawStore, null);
	}

	/** Constructor with the project storage system whose rollback log records the rollbacks. */
	public CommitLayeringBranchingLayer(IStore rawStore, SchemaAwareStorageSystem rollbackLogStorage) {
		this.rawStore = rawStore;
		this.rollbackLogStorage = rollbackLogStorage;
	}

	/** Returns the commit keys of the branch, oldest first. */
	public List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (byte[] key : getCommitKeys()) {
			// A null and an empty branch name both select the default branch, whose keys parse to
			// a null branch. Filtering keeps the sorted order, so the list stays oldest first.
			if (Objects.equals(parseCommitKey(key).getFirst(), branchName == null || branchName.isEmpty() ? null
					: branchName)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/** Returns the keys of all commits, by branch, then time. */
	public List<byte[]> getCommitKeys() throws StorageException {
		TreeSet<String> keys = new TreeSet<>();
		// Every raw key is visited, so a commit becomes known as soon as any data is written at
		// it. The TreeSet drops duplicates and sorts by branch, then by padded time.
		rawStore.scan(new byte[0], (key, value) -> keys.add(StringUtils.bytesToString(extractCommitKey(key))));
		List<byte[]> result = new ArrayList<>();
		keys.forEach(key -> result.add(StringUtils.stringToBytes(key)));
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException {
		BranchCommitInfo newest = null;
		for (byte[] key : getCommitKeysForBranch(branchName)) {
			// Keys come oldest first, so the last match is the newest one. Example: commits at
			// 100, 200 and 300 with timestamp 250 give the commit at 200; with none at or before
			// the timestamp the result is null.
			if (parseCommitKey(key).getSecond() <= timestamp) {
				newest = new BranchCommitInfo(extractCommitNameFromCommitKey(key));
			}
		}
		return newest;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(HistoryAccessOption option) {
		return new HistorizedStore(rawStore, option);
	}

	/** Removes all that was written on each branch after its timestamp. */
	public void performRollback(Map<String, Long> timestampsByBranch) throws StorageException {
		long start = System.currentTimeMillis();
		List<byte[]> toRemove = new ArrayList<>();
		// Keys are only collected during the scan and removed afterwards, so the store is not
		// changed while it is scanned.
		rawStore.scan(new byte[0], (key, value) -> {
			Pair<String, Long> commit = parseCommitKey(extractCommitKey(key));
			// The default branch may be given under the empty string or under null. Branches
			// missing from the map are left alone.
			Long timestamp = timestampsByBranch.get(commit.getFirst() == null ? "" : commit.getFirst());
			if (timestamp == null) {
				timestamp = timestampsByBranch.get(commit.getFirst());
			}
			// Only writes strictly after the branch's timestamp are removed: with {"main": 200},
			// main commits at 200 and earlier stay and one at 300 goes.
			if (timestamp != null && commit.getSecond() > timestamp) {
				toRemove.add(key);
			}
		});
		for (byte[] key : toRemove) {
			rawStore.remove(key);
		}
		if (rollbackLogStorage != null) {
			logRollback(timestampsByBranch, toRemove, start);
		}
	}

	/** Records the rollback of the removed keys in the rollback log. */
	private void logRollback(Map<String, Long> timestampsByBranch, List<byte[]> removedKeys, long start)
			throws StorageException {
		RollbackLogIndex.RollbackLogEntry entry = new RollbackLogIndex.RollbackLogEntry();
		entry.timestamp = start;
		// Measured from start, so it covers both the scan and the removals, in fractional seconds.
		entry.executionTimeSeconds = (System.currentTimeMillis() - start) / 1000.0;
		entry.minimalTimestamp = Collections.min(timestampsByBranch.values());
		entry.affectedBranches = new ArrayList<>(new TreeSet<>(timestampsByBranch.keySet()));
		entry.precommitRollback = entry.affectedBranches.stream().allMatch(PreCommitUtils::isPrecommitBranch);
		// Several raw keys can share a commit, so distinct commit keys are counted; e.g. three
		// entries written at two commits count as 2.
		entry.rolledBackCommits.put(ECommitTreeNodeState.ANALYZED, (int) removedKeys.stream()
				.map(key -> StringUtils.bytesToString(extractCommitKey(key))).distinct().count());
		rollbackLogStorage.openProjectIndex(RollbackLogIndex.class, null).addEntry(entry);
	}

	/** Returns the layer of the commit, or null. */
	public byte[] getLayer(CommitDescriptor commit) throws StorageException {
		// A whole layer lives under the bare commit key, which is also what extractCommitKey
		// yields for it. Layers and historized entries therefore list as the same commits.
		return rawStore.get(createCommitKey(commit));
	}

	/** Stores the layer of the commit. */
	public void putLayer(CommitDescriptor commit, byte[] layer) throws StorageException {
		rawStore.put(createCommitKey(commit), layer);
	}

	/** Removes the layer of the commit. */
	public void removeLayer(CommitDescriptor commit) throws StorageException {
		rawStore.remove(createCommitKey(commit));
	}

	/** Returns the commit key at the end of a raw key: the key itself, or what follows the last key's zero byte. */
	private static byte[] extractCommitKey(byte[] rawKey) {
		// Starting two bytes before the 19 digits skips the commit key's own zero separator.
		// Example: "k", zero, "main", zero and 19 digits make 26 bytes; the search starts at index
		// 5, stops at the zero at index 1 and returns "main", zero and the digits. A bare commit
		// key has no earlier zero, so the search runs to -1 and the whole key is returned.
		int start = rawKey.length - TIME_DIGITS - 2;
		while (start >= 0 && rawKey[start] != 0) {
			start--;
		}
		return Arrays.copyOfRange(rawKey, start + 1, rawKey.length);
	}
}
