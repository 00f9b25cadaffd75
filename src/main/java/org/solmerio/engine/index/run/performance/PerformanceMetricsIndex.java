/*
 * Takes samples of heap use, system load and thread count and stores each one under its
 * zero-padded millisecond timestamp. getMetricsTrend reads all samples back, then filters and
 * sorts them in memory.
 */
package org.solmerio.engine.index.run.performance;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The sampled performance metrics of this process, keyed by the zero-padded time of the sample. */
public class PerformanceMetricsIndex extends ValueIndexBase<PerformanceMetricsEntry> implements IGlobalIndex {

	/** Constructor. */
	public PerformanceMetricsIndex() {
		super(PerformanceMetricsEntry.class);
	}

	/** Takes and stores a sample of the current metrics. */
	public void recordSample() throws StorageException {
		Runtime runtime = Runtime.getRuntime();
		PerformanceMetricsEntry entry = new PerformanceMetricsEntry();
		entry.timestamp = System.currentTimeMillis();
		// Integer division truncates to whole MB: 1,572,864 used bytes give 1.
		entry.usedMemoryMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
		entry.maxMemoryMb = runtime.maxMemory() / (1024 * 1024);
		// The JDK returns a negative value when the load average is not available.
		entry.systemLoad = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
		entry.threadCount = Thread.activeCount();
		// Two samples taken in the same millisecond share a key, so the later one replaces the
		// earlier.
		setValue(String.format("%020d", entry.timestamp), entry);
	}

	/** Returns the samples taken at or after the start time, oldest first. */
	public List<PerformanceMetricsEntry> getMetricsTrend(long startTime) throws StorageException {
		// Sorting by timestamp here makes the order independent of the order in which the store
		// returns entries.
		return getAllEntries().extractSecondList().stream().filter(entry -> entry.timestamp >= startTime)
				.sorted((a, b) -> Long.compare(a.timestamp, b.timestamp)).collect(Collectors.toList());
	}
}
