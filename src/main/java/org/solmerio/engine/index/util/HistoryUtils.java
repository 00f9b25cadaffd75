/*
 * Rebuilds commit lists and per-key histories from historized storage, only reading.
 * extractCommitDescriptorsFromRawBranchedStore turns the commit keys of a branch into a linear
 * parent chain. getEntryHistory walks a commit history from the commit index and reads one key as
 * of each commit, keeping only the entries that record that very commit. JSON that cannot be
 * parsed aborts the history with a StorageException.
 */
package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistorizedStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for the history of stores. */
public class HistoryUtils {

	/** Returns the commits of the branch in the branching layer, oldest first, each with the one before as parent. */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			CommitLayeringBranchingLayer branchingLayer, String branchName) throws StorageException {
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		CommitDescriptor previous = null;
		// Each commit gets the commit before it in key order as its only parent, e.g. keys A, B, C
		// give A with no parent, B with parent A and C with parent B. The parent is a plain
		// descriptor, so it carries no parents of its own.
		for (byte[] key : branchingLayer.getCommitKeysForBranch(branchName)) {
			Pair<String, Long> commit = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(key);
			result.add(new ParentedCommitDescriptor(commit.getFirst(), commit.getSecond(),
					previous == null ? List.of() : List.of(previous)));
			previous = new CommitDescriptor(commit.getFirst(), commit.getSecond());
		}
		return result;
	}

	/**
	 * Returns the history entries that were written for the key at the commits along the first parents of the end
	 * commit, newest first, down to the minimum timestamp. The schema entry names the raw store; if it is null (the
	 * store was never written), the history is empty.
	 */
	public static List<ElementHistoryEntry> getEntryHistory(String key, CommitDescriptor endCommit, long minTimestamp,
			CommitDescriptorIndex commitIndex, IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		List<ElementHistoryEntry> history = new ArrayList<>();
		if (schemaEntry == null) {
			return history;
		}
		byte[] keyBytes = StringUtils.stringToBytes(key);
		// The commits and their order come from the commit index, limited by minTimestamp; the
		// result follows that order.
		for (CommitDescriptor commit : commitIndex.getCommitHistoryWithFirstParentCommits(endCommit, minTimestamp)) {
			// A historized read returns the newest value at or before the commit's timestamp on
			// its branch, so a commit that did not touch the key still yields the value written by
			// an earlier commit.
			byte[] value = new HistorizedStore(rawStore,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).get(keyBytes);
			if (value == null) {
				continue;
			}
			try {
				ElementHistoryEntry entry = JsonUtils.deserializeFromJson(StringUtils.bytesToString(value),
						ElementHistoryEntry.class);
				// Keeping only entries whose recorded commit equals this commit drops those
				// inherited values, so each entry appears once, at the commit that wrote it. For
				// example, an entry written at C1 and read again at C2 and C3 is added only for
				// C1.
				if (entry.getCommit().equals(commit)) {
					history.add(entry);
				}
			} catch (SolmeRioException e) {
				// A missing value is skipped, but a value that cannot be parsed stops the whole
				// walk and surfaces as a storage failure naming the key.
				throw new StorageException("Could not read the history of " + key + ": " + e.getMessage(), e);
			}
		}
		return history;
	}
}
