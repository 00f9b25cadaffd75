/*
 * Stores one marker entry per coverage upload and reports how many uploads fell in a time window,
 * with the earliest and latest upload times. Each key holds the partition, the zero-padded commit
 * time and the file path. recordCoverage writes these keys. Both getTestSummaryStatistics variants
 * feed the private collect, which scans a key prefix and folds the matching times into a
 * LongSummaryStatistics. The per-partition variant scans one partition at a time, and the other
 * scans the whole store with an empty prefix. Only the keys carry information, since collect never
 * reads the stored value.
 */
package com.melnevo.index.testgap.trend;

import java.util.HashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The coverage uploads of a project: which partition brought coverage for which file at which commit time. */
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE = "uploads";

	/** The separator of the key parts. */
	private static final String SEPARATOR = "\0";

	/** Records that coverage of the file was uploaded to the partition for the commit time. */
	public void recordCoverage(String partition, String uniformPath, long timestamp) throws StorageException {
		// Padding to 19 digits gives the time part of every key the same width, so 1700 becomes
		// fifteen zeros followed by 1700. A repeated upload of the same file, partition and time
		// writes the same key and is counted once.
		openStore(STORE).put(StringUtils.stringToBytes(
				String.join(SEPARATOR, partition, String.format("%019d", timestamp), uniformPath)), new byte[] { 1 });
	}

	/**
	 * Returns for each of the partitions the statistics of the coverage times within [baseline, end] of files
	 * accepted by the path filter (empty statistics for a partition without such coverage).
	 */
	public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long baselineTimestamp, long endTimestamp,
			List<String> partitions, Predicate<String> pathFilter) throws StorageException {
		Map<String, LongSummaryStatistics> result = new HashMap<>();
		for (String partition : partitions) {
			LongSummaryStatistics statistics = new LongSummaryStatistics();
			// The trailing separator keeps partition a from also matching the keys of partition
			// ab; a partition with no matching entry still gets statistics with a count of zero.
			collect(partition + SEPARATOR, baselineTimestamp, endTimestamp, pathFilter, statistics);
			result.put(partition, statistics);
		}
		return result;
	}

	/** Returns the statistics of the coverage times within [baseline, end] of all partitions. */
	public LongSummaryStatistics getTestSummaryStatistics(long baselineTimestamp, long endTimestamp,
			Predicate<String> pathFilter) throws StorageException {
		LongSummaryStatistics statistics = new LongSummaryStatistics();
		collect("", baselineTimestamp, endTimestamp, pathFilter, statistics);
		return statistics;
	}

	/** Adds the coverage times of the entries below the key prefix that match interval and path filter. */
	private void collect(String prefix, long baselineTimestamp, long endTimestamp, Predicate<String> pathFilter,
			LongSummaryStatistics statistics) throws StorageException {
		openStore(STORE).scan(StringUtils.stringToBytes(prefix), (key, value) -> {
			String[] parts = StringUtils.bytesToString(key).split(SEPARATOR, 3);
			long timestamp = Long.parseLong(parts[1]);
			if (timestamp >= baselineTimestamp && timestamp <= endTimestamp && pathFilter.test(parts[2])) {
				statistics.accept(timestamp);
			}
		});
	}
}
