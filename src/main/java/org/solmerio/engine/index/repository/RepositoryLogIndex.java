/*
 * Keeps one serialized RepositoryLogEntry per commit in the "entries" store, keyed by branch name
 * and 19-digit zero-padded timestamp, so a lookup by commit is a single read. No key orders by
 * time alone, so the time-range query and the oldest/newest queries scan every branch's keys.
 * Those two queries read back only the key text after its last separator as the timestamp. This
 * ties createKey's format to getNewestTimestamp and getOldestTimestamp.
 */
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The repository log of a project: one entry per analyzed commit, found by its commit descriptor. */
public class RepositoryLogIndex extends IndexBase implements IProjectIndex {

	/** Returns the entry of the commit, or null if the commit is not in the log. */
	public RepositoryLogEntry getEntry(CommitDescriptor commit) throws StorageException {
		// A missing key yields null rather than an exception, and getEntries(List) passes that
		// null through at the commit's position.
		byte[] value = openStore("entries").get(createKey(commit));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, RepositoryLogEntry.class);
	}

	/** Adds the entry, replacing an earlier entry of the same commit. */
	public void addEntry(RepositoryLogEntry entry) throws StorageException {
		openStore("entries").put(createKey(entry.getCommit()), serializeValue(entry));
	}

	/** Returns the entries of the commits, in order, with null for a commit that is not in the log. */
	public List<RepositoryLogEntry> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<RepositoryLogEntry> entries = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			entries.add(getEntry(commit));
		}
		return entries;
	}

	/** Returns the entries of all branches with a timestamp from the start (inclusive) to the end (exclusive). */
	public List<RepositoryLogEntry> getEntries(long start, long end) throws StorageException {
		List<RepositoryLogEntry> entries = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		// Every entry is read and deserialized before filtering, so the cost grows with the whole
		// log, not with the range. The range is half-open: with start 100 and end 200, timestamps
		// 100 and 199 are kept and 200 is not.
		openStore("entries").scan(new byte[0], (key, value) -> values.add(value));
		for (byte[] value : values) {
			RepositoryLogEntry entry = deserializeValue(value, RepositoryLogEntry.class);
			if (entry.getCommit().getTimestamp() >= start && entry.getCommit().getTimestamp() < end) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/** Returns the timestamp of the newest commit in the log, on any branch, or 0 if it is empty. */
	public long getNewestTimestamp() throws StorageException {
		long[] newest = { 0 };
		openStore("entries").scan(new byte[0], (key, value) -> {
			String text = StringUtils.bytesToString(key);
			// Only the key is parsed, never the value. lastIndexOf skips the branch part, so
			// "main", separator, 0000000000000000042 yields 42.
			newest[0] = Math.max(newest[0], Long.parseLong(text.substring(text.lastIndexOf('\0') + 1)));
		});
		return newest[0];
	}

	/** Returns the timestamp of the oldest commit in the log, on any branch, or Long.MAX_VALUE if it is empty. */
	public long getOldestTimestamp() throws StorageException {
		long[] oldest = { Long.MAX_VALUE };
		openStore("entries").scan(new byte[0], (key, value) -> {
			String text = StringUtils.bytesToString(key);
			oldest[0] = Math.min(oldest[0], Long.parseLong(text.substring(text.lastIndexOf('\0') + 1)));
		});
		// On an empty store this stays Long.MAX_VALUE while getNewestTimestamp gives 0, so an
		// oldest value greater than the newest means the log is empty.
		return oldest[0];
	}

	/** Returns the key of a commit: branch and zero-padded timestamp. */
	private static byte[] createKey(CommitDescriptor commit) {
		// A null branch shares its keys with the empty branch name, so the two cannot be told
		// apart.
		return StringUtils.stringToBytes(
				(commit.getBranchName() == null ? "" : commit.getBranchName()) + "\0"
						+ String.format("%019d", commit.getTimestamp()));
	}
}
