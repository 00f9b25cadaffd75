/*
 * Produces a CSV download of store-operation statistics from every performance index the base
 * class opens. Each row covers one index ID, one aggregate and one store name. After the
 * identifying columns come five totals summed over all operation kinds. Then five values follow
 * for each EStoreOperation in enum declaration order, written as zeros for operations the store
 * did not record. Header and rows are built from the same two parallel arrays, so the columns stay
 * aligned.
 */
package com.melnevo.service.system.performance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides the underlying store performance aggregates.
 */
@ASolmeRioService(id = "performance-store-details.csv", scopes = ESolmeRioServiceScope.GLOBAL, type =
        ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Allows downloading the store performance aggregate data.")
public class PerformanceStoreService extends PerformanceDataDownloadServiceBase {

    /**
     * Column labels for one operation; its length must match the number of retrievers below,
     * because zero-filled blocks are sized by this array.
     */
    private static final String[] HEADING_TYPES_PER_OPERATION = {"Operations", "Time Ms", "Keys", "Key Bytes",
            "Value " + "Bytes"};
    /**
     * Retrievers are applied in this order, matching the labels above position by position.
     */
    private static final List<ToLongFunction<? super StoreOperationStatistics>> STATISTIC_RETRIEVERS_MAPPINGS = Arrays.asList(StoreOperationStatistics::getNumberOfOperations,
            StoreOperationStatistics::getOperationDurationMs,
            StoreOperationStatistics::getKeysInOperation,
            StoreOperationStatistics::getKeyBytesRead,
            StoreOperationStatistics::getValueBytesRead);

    @Override
    protected String createCsvContent() throws StorageException {
        // Uses the maintenance index plus all projects that are not being deleted or reanalyzed,
        // as opened by the base class.
        return createCsvContent(openPerformanceIndexes());
    }

    /**
     * Returns the CSV content of all {@link PerformanceAggregateEntry} in the given indexes as a CSV string. The
     * first column refers to the index ID in this case.
     */
    public static String createCsvContent(PairList<String, PerformanceIndexBase> performanceIndexes)
            throws StorageException {
        StringBuilder builder = new StringBuilder();

        addCsvHeader(builder);

        for (int i = 0; i < performanceIndexes.size(); i++) {

            for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
                // Aggregates without storage statistics contribute no rows.
                Map<String, Map<EStoreOperation, StoreOperationStatistics>> storageOperationStatistics =
                        aggregate.getStorageOperationStatistics();
                if (storageOperationStatistics == null) {
                    continue;
                }
                // Each store name inside an aggregate gets its own CSV row, repeating the
                // aggregate's identifying columns.
                for (Map.Entry<String, Map<EStoreOperation,
                        StoreOperationStatistics>> statisticEntry : storageOperationStatistics.entrySet()) {

                    builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
                    builder.append(aggregate.getState()).append(SEPARATOR);
                    builder.append(aggregate.getTrigger()).append(SEPARATOR);
                    builder.append(aggregate.getExecutionCount()).append(SEPARATOR);

                    builder.append(statisticEntry.getKey()).append(SEPARATOR);
                    Map<EStoreOperation, StoreOperationStatistics> statsByOperation =
                            statisticEntry.getValue();

                    // The per-operation block is built first but appended after the totals, so the
                    // row order matches the header: totals, then per-operation values.
                    StringBuilder statisticsPerOperation =
                            addStatisticsPerOperation(statsByOperation);

                    addSummaries(builder, statsByOperation);

                    builder.append(statisticsPerOperation);
                    // Like the header, every row ends with a trailing separator before the
                    // newline.
                    builder.append("\n");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Appends one sum per retriever, giving the five "Total" columns.
     */
    private static void addSummaries(StringBuilder builder,
                                     Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
        for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
            builder.append(getSum(statsByOperation, mapper)).append(SEPARATOR);
        }
    }

    /**
     * Always emits exactly five values per enum constant, so a row's width is fixed. With N
     * operation kinds, a row has 5 + 5 + 5·N fields.
     */
    private static StringBuilder addStatisticsPerOperation(Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
        StringBuilder subBuilder = new StringBuilder();
        // Walking values() instead of the map keeps the column order identical to the header,
        // whatever the map's own ordering.
        for (EStoreOperation operation : EStoreOperation.values()) {
            StoreOperationStatistics stats = statsByOperation.get(operation);
            if (stats != null) {

                for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
                    subBuilder.append(mapper.applyAsLong(stats)).append(SEPARATOR);
                }

            } else {
                // initialize with 0
                for (int h = 0; h < HEADING_TYPES_PER_OPERATION.length; h++) {
                    // A missing operation is written as zeros rather than left empty, so later
                    // columns do not shift.
                    subBuilder.append("0").append(SEPARATOR);
                }
            }
        }
        return subBuilder;
    }

    /**
     * Header labels are "Total X" for the sums and "X (OPERATION)" for each operation block, in
     * the same order the rows are written.
     */
    private static void addCsvHeader(StringBuilder builder) {
        builder.append("Project").append(SEPARATOR);
        builder.append("State").append(SEPARATOR);
        builder.append("Trigger").append(SEPARATOR);
        builder.append("Trigger Executions").append(SEPARATOR);

        builder.append("Store").append(SEPARATOR);
        for (String heading : HEADING_TYPES_PER_OPERATION) {
            builder.append("Total " + heading).append(SEPARATOR);
        }

        for (EStoreOperation operation : EStoreOperation.values()) {
            for (String heading : HEADING_TYPES_PER_OPERATION) {
                builder.append(heading).append(" (").append(operation).append(")").append(SEPARATOR);
            }
        }
        builder.append("\n");
    }

    /**
     * Sums only the operations present in the map; an empty map yields 0.
     */
    private static long getSum(Map<EStoreOperation, StoreOperationStatistics> statsByOperation,
                               ToLongFunction<? super StoreOperationStatistics> mapper) {
        return statsByOperation.values().stream().mapToLong(mapper).sum();
    }
}
