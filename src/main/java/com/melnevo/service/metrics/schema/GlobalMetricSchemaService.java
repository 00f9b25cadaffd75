/*
 * Derives the metric schema that an analysis profile gives a project and writes it to the
 * project's metric schema index. writeMetricSchema starts from the analysis schema's entries and
 * appends the external metrics of the global ExternalMetricsDescriptionIndex that usesMetric
 * matches against the profile's quality indicator groups. createDummyProject runs this on a fresh
 * store with an empty analysis schema, so its schema holds only those external metrics. Entries
 * and partitions are built as parallel lists, index for index, and written together.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mvstore.MVStoreStorageSystemProvider;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** The metric schema that the analysis profiles give their projects. */
public class GlobalMetricSchemaService {

	/** Returns all analysis profiles. */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		// Fetches all keys first, then loads the values of every one of them in one call.
		return analysisProfileIndex.getValues(analysisProfileIndex.getAllKeys());
	}

	/**
	 * Creates a project in memory, of no metrics of its own, whose metric schema is the one the profile gives: the
	 * external metrics that the profile uses.
	 */
	public static SchemaAwareStorageSystem createDummyProject(AnalysisProfile analysisProfile,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, java.io.IOException {
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(new MVStoreStorageSystemProvider(null),
				"dummy/");
		// An empty analysis schema leaves only the external metrics of the profile in the written
		// schema.
		writeMetricSchema(project, analysisProfile, new MetricDirectorySchema(List.of()), globalStorageSystem);
		return project;
	}

	/**
	 * Writes the project's metric schema: the metrics the analysis computes, then the external metrics that the
	 * profile uses, i.e. those whose analysis group has an option of the metric's name while the profile has the
	 * custom metrics tool. Returns the schema.
	 */
	public static MetricDirectorySchema writeMetricSchema(SchemaAwareStorageSystem project, AnalysisProfile profile,
			MetricDirectorySchema analysisSchema, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Copied into a new list so that appending external metrics leaves the analysis schema's
		// own entries untouched.
		List<MetricDirectorySchemaEntry> entries = new ArrayList<>(analysisSchema.getEntries());
		List<String> partitions = new ArrayList<>();
		// One null partition per analysis metric keeps the lists aligned: entry i has partition i,
		// computed metrics get null, external metrics their metric id.
		entries.forEach(entry -> partitions.add(null));
		// Without a profile or without the custom metrics tool the global index is never opened
		// and the schema equals the analysis schema.
		if (profile != null && profile.getTools().contains(EAnalysisTool.CUSTOM_METRICS)) {
			for (MetricSchemaChangeEntry metric : globalStorageSystem
					.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null).getAllMetrics()) {
				// Matching metrics are appended in the order the global index returns them, after
				// all analysis metrics.
				if (usesMetric(profile, metric)) {
					entries.add(metric.getMetricDirectoryEntry());
					partitions.add(metric.getMetricId());
				}
			}
		}
		MetricDirectorySchema schema = new MetricDirectorySchema(entries);
		// The partition list goes along with the schema so each entry keeps its partition.
		project.openProjectIndex(MetricSchemaIndex.class, MetricSchemaIndex.METRIC_SCHEMA_NAME, null).setSchema(schema,
				partitions);
		return schema;
	}

	/** Returns whether a group of the metric's analysis group name has an option of the metric's name. */
	private static boolean usesMetric(AnalysisProfile profile, MetricSchemaChangeEntry metric) {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				// Both the group name and the option name must match; the same option name in
				// another group does not count. The first match in any indicator ends the search.
				if (group.getName().equals(metric.getAnalysisGroup())
						&& group.getOptionNames().contains(metric.getMetricDirectoryEntry().getName())) {
					return true;
				}
			}
		}
		return false;
	}
}
