/*
 * Accumulates execution counts, durations and store-operation statistics per trigger, in entries
 * keyed "state/trigger". Each addExecution reads the existing entry, folds the new execution into
 * it with the static helper, and writes the entry back.
 */
package org.solmerio.engine.index.run.performance;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/** The performance aggregates of the jobs of one project (or of the maintenance work), keyed by state and trigger. */
public abstract class PerformanceIndexBase extends ValueIndexBase<PerformanceAggregateEntry> {

	/** Constructor. */
	protected PerformanceIndexBase() {
		super(PerformanceAggregateEntry.class);
	}

	/** Returns all aggregates. */
	public List<PerformanceAggregateEntry> getAllAggregates() throws StorageException {
		return getAllEntries().extractSecondList();
	}

	/** Adds one execution of the trigger in the state, with its running time and profiled store operations. */
	public synchronized void addExecution(String state, String trigger, long durationMs,
			Map<String, Map<EStoreOperation, StoreOperationStatistics>> statistics) throws StorageException {
		// The state "s" and the trigger "t" give the key "s/t".
		String key = state + "/" + trigger;
		PerformanceAggregateEntry entry = getValue(key);
		if (entry == null) {
			entry = new PerformanceAggregateEntry();
			entry.state = state;
			entry.trigger = trigger;
			// A new entry starts with an empty map, so the helper can add statistics to it.
			entry.storageOperationStatistics = new HashMap<>();
		}
		addExecution(entry, durationMs, statistics);
		// Reading, updating and writing all happen inside the synchronized method, so concurrent
		// calls on this instance do not lose counts.
		setValue(key, entry);
	}

	/** Adds one execution with its running time and profiled store operations to the entry. */
	private static void addExecution(PerformanceAggregateEntry entry, long durationMs,
			Map<String, Map<EStoreOperation, StoreOperationStatistics>> statistics) {
		entry.executionCount++;
		// With 2 executions totalling 300 ms, adding one of 150 ms gives 3 executions and 450 ms.
		entry.durationMs += durationMs;
		if (statistics != null) {
			// Store maps and per-operation statistics are created on first use, and each incoming
			// statistic is then summed into its slot. Null statistics add only the count and the
			// duration.
			statistics.forEach((store, byOperation) -> byOperation.forEach((operation, stats) -> add(
					entry.storageOperationStatistics.computeIfAbsent(store, name -> new EnumMap<>(
							EStoreOperation.class)).computeIfAbsent(operation, op -> new StoreOperationStatistics()),
					stats)));
		}
	}

	/** Adds the statistics to the sum. */
	private static void add(StoreOperationStatistics sum, StoreOperationStatistics stats) {
		sum.numberOfOperations += stats.numberOfOperations;
		sum.operationDurationMs += stats.operationDurationMs;
		sum.keysInOperation += stats.keysInOperation;
		sum.keyBytesRead += stats.keyBytesRead;
		sum.valueBytesRead += stats.valueBytesRead;
	}
}
