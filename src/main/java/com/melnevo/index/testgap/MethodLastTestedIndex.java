/*
 * Records and queries test executions of method versions in one store without history. Each key
 * joins partition, uniform path, content hash and a zero-padded timestamp with a NUL separator,
 * and each value is a constant single byte. recordExecution writes such keys, while
 * removeExecutions and getExecutionTimestamps scan by key prefix and getPartitions scans every
 * key. All reads filter by getReadTimestamp, which reads the history access option inherited from
 * IndexBase, so history comes from comparing the time in each key rather than from the store.
 */
package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * When each version of a method was executed by tests, per coverage partition. A method version is its file and its
 * content hash, so coverage of an older version does not count for a changed method. Reads with a history access
 * option see only executions at or before its read time.
 */
public class MethodLastTestedIndex extends IndexBase implements IProjectIndex {

	/** The name of the store, written and read without history (the times are part of the keys). */
	private static final String STORE = "executions";

	/** The separator of the key parts. */
	private static final String SEPARATOR = "\0";

	/** Records that the method version in the file was executed in the partition at the time. */
	public void recordExecution(String partition, String uniformPath, String contentHash, long timestamp)
			throws StorageException {
		// Padding to 19 digits keeps the keys of one method version in numeric time order when
		// compared as strings; e.g. 42 becomes "0000000000000000042", which sorts before 100
		// padded the same way. The value carries nothing, because the key alone is the record.
		openExecutions().put(StringUtils.stringToBytes(String.join(SEPARATOR, partition, uniformPath, contentHash,
				String.format("%019d", timestamp))), new byte[] { 1 });
	}

	/** Removes the executions of methods of the file recorded for the partition at the time. */
	public void removeExecutions(String partition, String uniformPath, long timestamp) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// The trailing separator on the prefix keeps a scan of path "a/B" from matching keys of
		// "a/Bc".
		openExecutions().scan(StringUtils.stringToBytes(String.join(SEPARATOR, partition, uniformPath) + SEPARATOR),
				(key, value) -> {
					// Keys are collected first and removed only after the scan ends, so the store
					// is not changed while it is being scanned. A key matches when its last part
					// equals the padded time, whatever its content hash.
					if (StringUtils.bytesToString(key).endsWith(SEPARATOR + String.format("%019d", timestamp))) {
						keys.add(key);
					}
				});
		for (byte[] key : keys) {
			openExecutions().remove(key);
		}
	}

	/** Returns the partitions with an execution at or before the read time, in natural order. */
	public List<String> getPartitions() throws StorageException {
		Set<String> partitions = new TreeSet<>();
		openExecutions().scan(new byte[0], (key, value) -> {
			// parts[0] is the partition and parts[3] the time, following the key layout that
			// recordExecution writes.
			String[] parts = StringUtils.bytesToString(key).split(SEPARATOR);
			if (Long.parseLong(parts[3]) <= getReadTimestamp()) {
				partitions.add(parts[0]);
			}
		});
		return new ArrayList<>(partitions);
	}

	/** Returns the times (at or before the read time) at which the method version was executed in the partition. */
	public List<Long> getExecutionTimestamps(String partition, String uniformPath, String contentHash)
			throws StorageException {
		List<Long> timestamps = new ArrayList<>();
		openExecutions().scan(StringUtils.stringToBytes(String.join(SEPARATOR, partition, uniformPath, contentHash) + SEPARATOR),
				(key, value) -> {
					String text = StringUtils.bytesToString(key);
					// The time is the text after the last separator, so the parse works however
					// many parts come before it.
					long timestamp = Long.parseLong(text.substring(text.lastIndexOf(SEPARATOR) + 1));
					if (timestamp <= getReadTimestamp()) {
						timestamps.add(timestamp);
					}
				});
		return timestamps;
	}

	/** Returns the read time of the history access option, or the head. */
	private long getReadTimestamp() {
		if (historyOption == null) {
			return HistoryAccessOption.HEAD;
		}
		return historyOption.getReadTimestamp();
	}

	/** Opens the store of the executions. */
	private org.solmerio.engine.persistence.store.IStore openExecutions() throws StorageException {
		return storageSystem.openStore(getIndexName() + "." + STORE, null);
	}
}
