/*
 * Groups worker log entries by level and message under a SHA-256 hex key of both, each group
 * holding the timestamps of its entries. addEntry appends one timestamp to its group's list under
 * a lock; purgeRemovedEntries later compares every group with the timestamps still found in a
 * worker log and trims or drops the groups. Stored digests are never changed in place: each update
 * writes a new WorkerLogDigest built from a copied list.
 */
package org.solmerio.engine.index.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Summary of a worker log: its entries grouped by level and message, keyed by a digest of both,
 * each group holding the timestamps of its entries in the worker log.
 */
public abstract class WorkerLogDigestIndexBase extends ChangeTrackingValueIndexBase<WorkerLogDigest> {

	/** Guards the read and rewrite of a digest when an entry is added. */
	private static final Object ADD_LOCK = new Object();

	/** Constructor. */
	protected WorkerLogDigestIndexBase() {
		super(WorkerLogDigest.class);
	}

	/**
	 * Adds the entry to the digest of its level and message. Call this after the entry was added to
	 * the worker log, so that it has its final timestamp.
	 */
	public void addEntry(DetailedWorkerLog entry) throws StorageException {
		String key = digest(entry);
		// The read and rewrite of a digest must not interleave, or two concurrent adds could read
		// the same list and one timestamp would be lost; the lock is static, so adds to every
		// digest index of every subclass run one at a time.
		synchronized (ADD_LOCK) {
			WorkerLogDigest digest = getValue(key);
			List<Long> timestamps = new ArrayList<>();
			if (digest != null) {
				// A first entry of its level and message starts a new digest with only its own
				// timestamp.
				timestamps.addAll(digest.getTimestamps());
			}
			timestamps.add(entry.getTimestamp());
			setValue(key, new WorkerLogDigest(entry.getLevel(), entry.getMessage(), timestamps));
		}
	}

	/**
	 * Drops the timestamps of entries that are no longer in the worker log, and the digests left
	 * without any entry.
	 */
	public void purgeRemovedEntries(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> workerLogIndex)
			throws StorageException {
		Set<Long> remaining = new HashSet<>();
		for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
			// Every timestamp still in the worker log, of every level, between the bounds 0 and
			// Long.MAX_VALUE, is collected; entries are matched by timestamp alone.
			for (ShortWorkerLog entry : workerLogIndex.getEntries(level, 0, Long.MAX_VALUE)) {
				remaining.add(entry.getTimestamp());
			}
		}

		List<String> emptyKeys = new ArrayList<>();
		PairList<String, WorkerLogDigest> digests = getAllEntries();
		for (int i = 0; i < digests.size(); i++) {
			WorkerLogDigest digest = digests.getSecond(i);
			List<Long> timestamps = new ArrayList<>(digest.getTimestamps());
			// retainAll returns false when nothing was removed, so unchanged digests are not
			// rewritten. Example: timestamps [5, 7, 9] with 7 and 9 remaining become [7, 9]; with
			// none remaining the key is collected for removal.
			if (!timestamps.retainAll(remaining)) {
				continue;
			}
			if (timestamps.isEmpty()) {
				emptyKeys.add(digests.getFirst(i));
			} else {
				setValue(digests.getFirst(i), new WorkerLogDigest(digest.getLevel(), digest.getMessage(), timestamps));
			}
		}
		if (!emptyKeys.isEmpty()) {
			removeValues(emptyKeys);
		}
	}

	/** Removes all digests. */
	public void deleteAllEntries() throws StorageException {
		removeValues(getAllKeys());
	}

	/** Returns the key of the entry's digest: a SHA-256 hash of its level and message. */
	private static String digest(DetailedWorkerLog entry) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// The newline separates level from message, so identical level and message always give
			// the same 64-character hex key.
			byte[] hash = sha.digest(StringUtils.stringToBytes(entry.getLevel() + "\n" + entry.getMessage()));
			return HexFormat.of().formatHex(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is missing from the Java runtime", e);
		}
	}
}
