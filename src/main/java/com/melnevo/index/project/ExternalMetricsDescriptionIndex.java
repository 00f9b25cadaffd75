/*
 * Keeps external metric descriptions in the store "metrics", keyed by the name of each entry's
 * metric directory entry. putMetrics derives that key itself, while getMetric and removeMetric
 * take the name directly, so callers must pass that same name.
 */
package com.melnevo.index.project;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.string.StringUtils;

/** The descriptions of the external metrics, by the name of their schema entry. */
public class ExternalMetricsDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** Returns all descriptions, by name. */
	public List<MetricSchemaChangeEntry> getAllMetrics() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The empty prefix matches every key, so the scan returns every stored description.
		openStore("metrics").scan(new byte[0], (key, value) -> values.add(value));
		List<MetricSchemaChangeEntry> metrics = new ArrayList<>();
		for (byte[] value : values) {
			metrics.add(deserializeValue(value, MetricSchemaChangeEntry.class));
		}
		return metrics;
	}

	/** Returns the description of the metric of the name, or null. */
	public MetricSchemaChangeEntry getMetric(String name) throws StorageException {
		byte[] value = openStore("metrics").get(StringUtils.stringToBytes(name));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, MetricSchemaChangeEntry.class);
	}

	/** Stores the descriptions, replacing those of the same names. */
	public void putMetrics(List<MetricSchemaChangeEntry> metrics) throws StorageException {
		IStore store = openStore("metrics");
		for (MetricSchemaChangeEntry metric : metrics) {
			// Entries are written in list order, so of two entries both named "loc" the later one
			// is kept; stored entries that are not in the list stay.
			store.put(StringUtils.stringToBytes(metric.getMetricDirectoryEntry().getName()), serializeValue(metric));
		}
	}

	/** Removes the description of the metric of the name. */
	public void removeMetric(String name) throws StorageException {
		openStore("metrics").remove(StringUtils.stringToBytes(name));
	}
}
