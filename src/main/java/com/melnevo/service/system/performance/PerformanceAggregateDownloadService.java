/*
 * Serves the performance aggregates of all performance indexes as a single CSV download. The
 * instance method opens the indexes through the base class and hands them to the static builder.
 * The builder writes one header row, then one row per aggregate of each index, prefixed by that
 * index's id. Columns are joined with the base class's SEPARATOR and every row ends in a newline.
 */
package com.melnevo.service.system.performance;

import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides the performance aggregates of the jobs: executions and running time per project, state and trigger.
 */
@ASolmeRioService(id = "performance-aggregates.csv", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading the performance aggregate data.")
public class PerformanceAggregateDownloadService extends PerformanceDataDownloadServiceBase {

	/** {@inheritDoc} */
	@Override
	protected String createCsvContent() throws StorageException {
		return createCsvContent(openPerformanceIndexes());
	}

	/** Returns the aggregates of the given indexes as CSV, the first column being the index ID. */
	public static String createCsvContent(PairList<String, PerformanceIndexBase> performanceIndexes)
			throws StorageException {
		StringBuilder builder = new StringBuilder();
		// The five header columns match the row layout below: index id, state, trigger, execution
		// count and duration in milliseconds.
		builder.append("Project").append(SEPARATOR).append("State").append(SEPARATOR).append("Trigger")
				.append(SEPARATOR).append("Executions").append(SEPARATOR).append("Time Ms").append("\n");
		// Indexes are written in the order of the pair list; an empty list yields only the header
		// row.
		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				// Example: index "p1" with one aggregate gives a row of p1, its state, trigger,
				// execution count and milliseconds, joined by SEPARATOR.
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR).append(aggregate.getState())
						.append(SEPARATOR).append(aggregate.getTrigger()).append(SEPARATOR)
						.append(aggregate.getExecutionCount()).append(SEPARATOR).append(aggregate.getDurationMs())
						.append("\n");
			}
		}
		return builder.toString();
	}
}
