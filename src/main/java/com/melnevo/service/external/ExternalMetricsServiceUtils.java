/*
 * Validates a batch of external metric schema changes before they are stored. Each entry's
 * identifiers must pass their own check, or the request fails with a 400. Then, for each analysis
 * profile, a throwaway project partition is built and its metric schema is read to find metric ids
 * already bound to an index partition. Such clashes are only logged as warnings, so the batch is
 * not rejected for them.
 */
package com.melnevo.service.external;

import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ExternalMetricsServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Identifier errors abort the call before any storage is touched. Project setup failures
	 * become a 500, while StorageException passes straight through to the caller.
	 */
	public static void validateEntries(List<MetricSchemaChangeEntry> schemaEntries,
			List<AnalysisProfile> allProfiles, SpecificationLoader specificationLoader,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {

		for (MetricSchemaChangeEntry entry : schemaEntries) {
			Optional<String> errorMessage = entry.validateIdentifiers();
			if (errorMessage.isPresent()) {
				// Stops at the first invalid entry, so later invalid entries are not reported in
				// the same response.
				throw new BadRequestException("Invalid external metric entry: " + errorMessage.get());
			}
		}

		// Using a set collapses duplicate ids in the batch and makes the lookups below cheap. An
		// empty batch yields an empty set, so no warnings can be logged.
		Set<String> newMetricIds = new HashSet<>(CollectionUtils.map(schemaEntries, MetricSchemaChangeEntry::getMetricId));

		for (AnalysisProfile analysisProfile : allProfiles) {
			try {
				SchemaAwareStorageSystem projectPartition = GlobalMetricSchemaService
						.createDummyProject(analysisProfile, specificationLoader, globalStorageSystem);
				// Reads the unbranched head state of the metric-schema index in the dummy project.
				MetricSchemaIndex metricSchemaIndex = projectPartition.openProjectIndex(
						MetricSchemaIndex.class, "metric-schema",
						HistoryAccessOption.readHeadUnbranched());

				// Only index-backed sources carry a metric partition name, so other source kinds
				// are dropped before comparing against the new ids.
				metricSchemaIndex.getMetricSources().stream().filter(s -> s instanceof IndexMetricSource)
						.map(s -> ((IndexMetricSource) s).getMetricPartition()).filter(newMetricIds::contains)
						.forEach(name -> LOGGER.warn("The given metric id '" + name
								+ "' is already in use. Metric ids can only be used once."));
			} catch (TriggerCompilationException | ProjectConfigurationException | IOException e) {
				throw new InternalServerErrorException(
						"Error when checking if the given metric id is already in use.", e);
			}
		}
	}
}
