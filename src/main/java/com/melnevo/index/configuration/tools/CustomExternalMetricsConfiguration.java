/*
 * Checks that uploaded external metric descriptions keep metric ids unique against the stored
 * ones, throwing BadRequestException (400) on a conflict. It builds an id-to-name map from the
 * stored metrics and drops stored entries whose names are described again. It then adds the given
 * entries and compares any clash.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** The configuration of the custom (external) metrics tool: the descriptions of the external metrics. */
public class CustomExternalMetricsConfiguration {

	/**
	 * Checks that each metric id names one metric only, among the given descriptions and the stored ones of other
	 * names (a description of the same name is replaced by the given one).
	 */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
			throws StorageException, BadRequestException {
		Map<String, String> nameById = new HashMap<>();
		for (MetricSchemaChangeEntry stored : externalMetricsDescriptionIndex.getAllMetrics()) {
			nameById.put(stored.getMetricId(), stored.getMetricDirectoryEntry().getName());
		}
		for (MetricSchemaChangeEntry entry : schemaEntries) {
			// values().remove drops one mapping with that name, which frees its id for the new
			// description.
			nameById.values().remove(entry.getMetricDirectoryEntry().getName());
		}
		for (MetricSchemaChangeEntry entry : schemaEntries) {
			String name = entry.getMetricDirectoryEntry().getName();
			// Example: with stored m1 "Coverage", a given m1 "Tests" finds m1 still mapped to
			// "Coverage" and throws, while a given m1 "Coverage" passes. Two given entries with id
			// m2 and different names make the second throw.
			String other = nameById.putIfAbsent(entry.getMetricId(), name);
			if (other != null && !other.equals(name)) {
				throw new BadRequestException("Invalid external metric description: the metric id "
						+ entry.getMetricId() + " is already used by the metric \"" + other + "\".");
			}
		}
	}
}
