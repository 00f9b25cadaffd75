/*
 * Appends rollback records to the store "log" under keys formed from each record's timestamp, and
 * reads them back in key order. Keys are zero-padded to 20 digits, so for non-negative timestamps
 * string order equals numeric order. RollbackLogEntry is the serialized record; its derived
 * getters are JSON-ignored, so only the plain fields are stored.
 */
package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;


import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/** The log of the rollbacks of a project's stored data, keyed by the zero-padded time of the rollback. */
public class RollbackLogIndex extends IndexBase implements IProjectIndex {

	/** Adds the entry of a rollback. */
	public synchronized void addEntry(RollbackLogEntry entry) throws StorageException {
		// For timestamp 5 the key is "00000000000000000005".
		String key = String.format("%020d", entry.timestamp);
		// The method is synchronized, so for callers of this instance this check and the put below
		// act as one step.
		while (openStore("log").get(StringUtils.stringToBytes(key)) != null) {
			// A taken key gets "+" appended until it is free: a second entry at timestamp 5 is
			// stored as "...5+", which sorts after "...5" and before "...6".
			key += "+";
		}
		openStore("log").put(StringUtils.stringToBytes(key), serializeValue(entry));
	}

	/** Returns all entries, oldest first. */
	public List<RollbackLogEntry> getAllEntries() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The empty prefix is a prefix of every key, so all entries are returned, in the order in
		// which the scan yields their keys.
		openStore("log").scan(new byte[0], (key, value) -> values.add(value));
		List<RollbackLogEntry> entries = new ArrayList<>();
		for (byte[] value : values) {
			entries.add(deserializeValue(value, RollbackLogEntry.class));
		}
		return entries;
	}

	/** One rollback. */
	public static class RollbackLogEntry {

		/** The time the rollback ran. */
		public long timestamp;

		/** The time it took, in seconds. */
		public double executionTimeSeconds;

		/** The earliest timestamp rolled back to. */
		public long minimalTimestamp;

		/** Whether it rolled back pre-commit branches only. */
		public boolean precommitRollback;

		/** The number of commits rolled back, by state. */
		public Map<ECommitTreeNodeState, Integer> rolledBackCommits = new EnumMap<>(ECommitTreeNodeState.class);

		/** The branches rolled back. */
		public List<String> affectedBranches;

		/** Returns the time the rollback ran. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the time it took, in seconds. */
		public double getExecutionTimeSeconds() {
			return executionTimeSeconds;
		}

		/** Returns the earliest timestamp rolled back to. */
		public long getMinimalTimestamp() {
			return minimalTimestamp;
		}

		/** Returns whether it rolled back pre-commit branches only. */
		public boolean isPrecommitRollback() {
			return precommitRollback;
		}

		/** Returns the number of commits rolled back, by state. */
		@JsonIgnore
		public CounterSet<ECommitTreeNodeState> getRolledBackStateCount() {
			CounterSet<ECommitTreeNodeState> counts = new CounterSet<>();
			// Each state's count from rolledBackCommits is added to a fresh CounterSet, so
			// changing the result does not change the entry.
			rolledBackCommits.forEach(counts::inc);
			return counts;
		}

		/** Returns the number of branches rolled back. */
		@JsonIgnore
		public int getAffectedBranchCount() {
			// affectedBranches has no default value, so it must be set before this is called.
			return affectedBranches.size();
		}

		/** Returns the branches rolled back. */
		public List<String> getAffectedBranches() {
			return affectedBranches;
		}
	}
}
