/*
 * Collects per-thread statistics of store operations between start and stop, grouped by store name
 * and operation kind. Stores report each operation through record, which does nothing on a thread
 * that has not called start. Both thread-locals are set together by start and cleared together by
 * stop, so a second start discards earlier counts.
 */
package org.solmerio.engine.persistence.store.profiler;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Records the store operations of the current thread while profiling is on, per store and kind of operation (the
 * workers profile each job they run).
 */
public class DetailedStorageProfiler {

	/** The kinds of store operations. */
	public enum EStoreOperation {
		/** Reading one value. */
		GET,
		/** Writing one value. */
		PUT,
		/** Removing one value. */
		REMOVE,
		/** Reading all values under a key prefix. */
		SCAN
	}

	/** The statistics of the current thread's profiling, null if it profiles nothing. */
	private static final ThreadLocal<Map<String, Map<EStoreOperation, StoreOperationStatistics>>> STATISTICS = new ThreadLocal<>();

	/** The summed nano durations per statistics entry of the current thread's profiling. */
	private static final ThreadLocal<Map<StoreOperationStatistics, Long>> DURATION_NANOS = new ThreadLocal<>();

	/** Starts profiling the current thread's store operations. */
	public static void start() {
		STATISTICS.set(new HashMap<>());
		DURATION_NANOS.set(new IdentityHashMap<>());
	}

	/** Stops profiling the current thread and returns the statistics by store name. */
	public static Map<String, Map<EStoreOperation, StoreOperationStatistics>> stop() {
		Map<String, Map<EStoreOperation, StoreOperationStatistics>> result = STATISTICS.get();
		// Returns null when start was not called on this thread. Removing the values makes later
		// record calls do nothing again.
		STATISTICS.remove();
		DURATION_NANOS.remove();
		return result;
	}

	/** Records an operation on the named store that started at the given nano time, if the thread profiles. */
	public static void record(String storeName, EStoreOperation operation, int keys, long keyBytes, long valueBytes,
			long startNanos) {
		Map<String, Map<EStoreOperation, StoreOperationStatistics>> statistics = STATISTICS.get();
		if (statistics == null) {
			return;
		}
		StoreOperationStatistics stats = statistics.computeIfAbsent(storeName, name -> new EnumMap<>(
				EStoreOperation.class)).computeIfAbsent(operation, op -> new StoreOperationStatistics());
		stats.numberOfOperations++;
		// Durations are summed in nanoseconds per statistics object, and the millisecond field
		// grows by the change in whole milliseconds, so short operations still add up. Example:
		// three operations of 0.4 ms give running sums of 0.4, 0.8 and 1.2 ms and raise the field
		// by 0, 0 and 1.
		Map<StoreOperationStatistics, Long> durationNanos = DURATION_NANOS.get();
		long nanosBefore = durationNanos.getOrDefault(stats, 0L);
		long nanosAfter = nanosBefore + (System.nanoTime() - startNanos);
		durationNanos.put(stats, nanosAfter);
		stats.operationDurationMs += nanosAfter / 1_000_000 - nanosBefore / 1_000_000;
		stats.keysInOperation += keys;
		stats.keyBytesRead += keyBytes;
		stats.valueBytesRead += valueBytes;
	}
}
