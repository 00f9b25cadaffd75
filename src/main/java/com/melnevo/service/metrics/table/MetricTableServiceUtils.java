/*
 * Helpers that the metric table services combine. collectAllSubPaths lists a path and its direct
 * children as rows; loadThresholdConfiguration resolves a named threshold configuration together
 * with its base configurations; the two assessment methods rate a cell either by that
 * configuration, through MetricAssessmentComputation, or without thresholds from an
 * assessment-valued metric. Unknown or unevaluable configurations become BadRequestException,
 * while storage failures propagate as StorageException.
 */
package com.melnevo.service.metrics.table;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.logging.ILogger;

/** Helpers of the metric table services. */
public class MetricTableServiceUtils {

	/** Returns the path itself followed by its direct children (files and folders), in order. */
	public static List<SinglePathDescriptor> collectAllSubPaths(String uniformPath, HistoryAccessOption historyOption,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		ContainerIndex containerIndex = storageSystem.openProjectIndex(ContainerIndex.class, historyOption);
		ContainerInfo container = containerIndex.getValue(uniformPath);
		List<SinglePathDescriptor> paths = new ArrayList<>();
		// A path is marked as a folder exactly when the container index has an entry for it. A
		// path without an entry is still listed, as a non-folder, with no children.
		paths.add(new SinglePathDescriptor(uniformPath, container != null));
		if (container != null) {
			for (String child : container.getChildren()) {
				// Each child costs one more index read, only to decide whether it is a folder.
				paths.add(new SinglePathDescriptor(child, containerIndex.getValue(child) != null));
			}
		}
		return paths;
	}

	/**
	 * Returns the threshold configuration of the name with the thresholds of its base configurations, or null if no
	 * name is given. An unknown or broken configuration is a bad request.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String projectId, String configurationName,
			HistoryAccessOption historyOption, CommitResolvingStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		if (configurationName == null) {
			return null;
		}
		MetricThresholdConfiguration configuration = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null)
				.getConfigurationAndLoadBaseConfiguration(configurationName);
		if (configuration == null) {
			throw new BadRequestException("Threshold configuration " + configurationName + " does not exist.");
		}
		// Evaluating merges in the thresholds of the base configurations; if that fails, the
		// exception's message is reported as a bad request.
		try {
			return configuration.createEvaluatedConfigurationFromBaseConfigurations();
		} catch (MetricThresholdConfigurationException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the rating of the metric at the path by the configuration's threshold of the metric; empty if there is
	 * no configuration, no threshold of the metric or no value to rate.
	 */
	public static Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(String uniformPath,
			HistoryAccessOption historyOption, MetricThresholdConfiguration configuration, String metricName,
			MetricAssessmentComputation computation, ILogger logger) throws StorageException {
		if (configuration == null) {
			return Optional.empty();
		}
		// Only the first threshold whose metric equals the name is used. The branch comes from the
		// history option, but the point in time is the computation's evaluation date, not the
		// option's timestamp.
		for (MetricThresholdConfiguration.MetricThreshold threshold : configuration.getThresholds()) {
			if (threshold.metric.equals(metricName)) {
				Optional<MetricAssessment> assessment = computation.assess(uniformPath, historyOption.getBranchName(),
						threshold);
				// An empty rating is logged at info level and still returned; a metric without a
				// threshold returns empty without logging.
				if (assessment.isEmpty()) {
					logger.info("No numeric value of metric " + metricName + " at " + uniformPath + " to rate.");
				}
				return assessment;
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the rating of the metric at the path without thresholds: an assessment metric rates by the worst color
	 * it holds, any other metric is not assessed.
	 */
	public static MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
			String metricName, MetricDirectoryIndex metricDirectoryIndex, Date evaluationDate) throws StorageException {
		int position = schema.getValuePosition(metricName);
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(uniformPath);
		// The null entry check comes first and short-circuits the rest. A metric that is not of
		// assessment type, or holds no Assessment value, is UNKNOWN with no limits.
		if (entry == null || schema.getEntry(position).getValueType() != EMetricValueType.ASSESSMENT
				|| !(entry.getValue(position) instanceof Assessment)) {
			return new MetricAssessment(ETrafficLightColor.UNKNOWN, null, null);
		}
		Assessment assessment = (Assessment) entry.getValue(position);
		// Colors are tried in the declaration order of ETrafficLightColor, skipping UNKNOWN. The
		// first color that occurs at least once is returned, so with 3 yellow and 1 red the result
		// is whichever of the two is declared first.
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (color != ETrafficLightColor.UNKNOWN && assessment.getColorFrequency(color) > 0) {
				return new MetricAssessment(color, null, null);
			}
		}
		// An assessment with no count in any color other than UNKNOWN is rated UNKNOWN.
		return new MetricAssessment(ETrafficLightColor.UNKNOWN, null, null);
	}
}
