/*
 * Holds the running totals for one pair of state and trigger. PerformanceIndexBase creates these
 * objects, updates their public fields directly and stores each one under "state/trigger".
 */
package org.solmerio.engine.index.run.performance;

import java.util.Map;

import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/** The summed performance of the executions of one trigger in one analysis state. */
public class PerformanceAggregateEntry {

	/** The analysis state the trigger ran in. */
	public String state;

	/** The name of the trigger. */
	public String trigger;

	/** The number of executions. */
	public long executionCount;

	/** The summed running time of the executions, in milliseconds. */
	public long durationMs;

	/** The summed store operations of the executions, by store name and operation. */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> storageOperationStatistics;

	/** Returns the analysis state the trigger ran in. */
	public String getState() {
		return state;
	}

	/** Returns the name of the trigger. */
	public String getTrigger() {
		return trigger;
	}

	/** Returns the number of executions. */
	public long getExecutionCount() {
		return executionCount;
	}

	/** Returns the summed running time of the executions, in milliseconds. */
	public long getDurationMs() {
		// A sum over all executions; dividing it by executionCount gives the mean, so 450 ms over
		// 3 executions is 150 ms each.
		return durationMs;
	}

	/** Returns the summed store operations by store name and operation, null if none were profiled. */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getStorageOperationStatistics() {
		// Entries created through PerformanceIndexBase.addExecution always start with an empty
		// map, so null only appears in entries built some other way.
		return storageOperationStatistics;
	}
}
