/*
 * Builds the Prometheus text. It first writes one line per value from every ESystemHealthMetric,
 * then one line per numeric system info entry from fragments updated at least daily. Each entry
 * line carries a process label. Every line has the form name, value, timestamp, and one
 * millisecond timestamp taken at the start is shared by all lines. Values pass through a shared
 * US-locale format whose use is synchronized because NumberFormat is not thread-safe.
 */
package com.melnevo.service.system.health;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Locale;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates the prometheus output.
 */
/* package */ class PrometheusMetricsBuilder {

    /**
     * Locale.US keeps '.' as the decimal separator. Up to two fraction digits and no grouping turn
     * 1234.567 into "1234.57" and 3.0 into "3".
     */
    private static final NumberFormat METRIC_VALUE_FORMAT;

    static {
        NumberFormat metricValueFormat = NumberFormat.getNumberInstance(Locale.US);
        metricValueFormat.setMinimumFractionDigits(0);
        metricValueFormat.setMaximumFractionDigits(2);
        metricValueFormat.setGroupingUsed(false);
        METRIC_VALUE_FORMAT = metricValueFormat;
    }

    private final SystemInfoIndex systemInfoIndex;
    private final ISolmeRioServiceInfo serviceInfo;

    /* package */ PrometheusMetricsBuilder(
            SystemInfoIndex systemInfoIndex,
            ISolmeRioServiceInfo serviceInfo
    ) {
        this.systemInfoIndex = systemInfoIndex;
        this.serviceInfo = serviceInfo;
    }

    public String buildMetrics() throws StorageException {
        StringBuilder resultBuilder = new StringBuilder();
        // The timestamp is in milliseconds, the unit the Prometheus text format uses for
        // timestamps.
        long now = System.currentTimeMillis();
        appendHealthMetrics(now, resultBuilder);
        appendSystemInfoMetrics(now, resultBuilder);
        return resultBuilder.toString();
    }

    private void appendHealthMetrics(long now, StringBuilder resultBuilder) throws StorageException {
        resultBuilder.append("# Health metrics\n");
        // All metrics are reported here, with no selection as in SystemHealthMetricService.
        for (ESystemHealthMetric metric : ESystemHealthMetric.values()) {
            PairList<String, Double> result = metric.reportMetrics(serviceInfo);
            // For example, USERS with suffix "active.last-day" and value 12 produces the line
            // "users_active_last_day 12 <now>".
            result.forEach((name, value) -> resultBuilder
                    .append(buildMetricName(metric, name)).append(" ")
                    .append(formatMetricValue(value)).append(" ")
                    .append(now).append("\n")
            );
        }
    }

    private void appendSystemInfoMetrics(long now, StringBuilder resultBuilder) throws StorageException {
        resultBuilder.append("\n# System info metrics\n");

        // Each entry is paired with its fragment so the fragment's process id can be added as a
        // label.
        PairList<SystemInfoEntry, SystemInfoFragmentBase> allEntries = new PairList<>();

        for (SystemInfoFragmentBase fragment : systemInfoIndex.getAllValidFragments()) {
            if (!fragment.isUpdatedAtLeastDaily()) {
                continue;
            }

            for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
                // Entries without a numeric value are dropped, because the Prometheus lines need a
                // number.
                if (entry.getNumericValue().isPresent()) {
                    allEntries.add(entry, fragment);
                }
            }
        }

        // Sorting by entry name places the same metric from different processes next to each
        // other.
        CollectionUtils.sortByFirst(allEntries, Comparator.comparing(SystemInfoEntry::getName));

        allEntries.forEach((entry, fragment) -> resultBuilder
                .append(buildMetricName(entry)).append("{process=\"")
                .append(fragment.getProcessId()).append("\"} ")
                .append(formatMetricValue(entry.getNumericValue().getAsDouble())).append(" ")
                .append(now).append("\n")
        );
    }

    /**
     * Lower-cases the name, replaces each run of spaces and parentheses with one underscore, and
     * removes a single trailing underscore. For example, "Heap Memory (MB)" becomes "heap memory
     * (mb)", then "heap_memory_mb_", then "heap_memory_mb".
     */
    private static String buildMetricName(SystemInfoEntry entry) {
        return entry.getName()
                .toLowerCase()
                .replaceAll("[ ()]+", "_")
                .replaceFirst("_$", "");
    }

    /**
     * An empty suffix yields the prefix alone. Otherwise hyphens and dots in the suffix become
     * underscores, so "active.last-month" under "users" becomes "users_active_last_month".
     */
    private static String buildMetricName(ESystemHealthMetric metric, String name) {
        if (StringUtils.isEmpty(name)) {
            return metric.getNamePrefix();
        } else {
            return metric.getNamePrefix() + "_" + name.replaceAll("[-.]", "_");
        }
    }

    /** Formats a value with the shared format, which is not safe for concurrent use. */
    private static String formatMetricValue(Double value) {
        synchronized (METRIC_VALUE_FORMAT) {
            return METRIC_VALUE_FORMAT.format(value);
        }
    }

}
