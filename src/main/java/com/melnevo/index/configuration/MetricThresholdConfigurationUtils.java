/*
 * Validates a metric threshold configuration, throwing MetricThresholdConfigurationException at
 * the first problem. The checks run in a fixed order. First come the name and the built-in test.
 * Then the base configuration is loaded from the index and the evaluated configuration is built.
 * Only then are the thresholds checked.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Checks metric threshold configurations. */
public class MetricThresholdConfigurationUtils {

	/**
	 * Checks that the configuration has a name that is not built in, that its base chain exists without cycle and
	 * that each threshold names a metric and orders yellow before red.
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration configuration,
			SpecificationLoader specificationLoader, MetricThresholdConfigurationIndex index,
			SchemaAwareStorageSystem globalStorageSystem) throws MetricThresholdConfigurationException, StorageException {
		if (StringUtils.isEmpty(configuration.getName())) {
			throw new MetricThresholdConfigurationException("The name of the threshold configuration is missing.");
		}
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(configuration.getName())) {
			throw new MetricThresholdConfigurationException(
					"The name " + configuration.getName() + " is that of a built-in threshold configuration.");
		}
		// The base is attached before the evaluated configuration is built, since that step works
		// from the base configurations; this mutates the passed configuration, not a copy.
		if (configuration.hasBaseConfiguration()) {
			configuration.setBaseConfiguration(
					index.getConfigurationAndLoadBaseConfiguration(configuration.getBaseConfigurationName()));
		}
		configuration.createEvaluatedConfigurationFromBaseConfigurations();
		for (MetricThreshold threshold : configuration.getThresholds()) {
			if (StringUtils.isEmpty(threshold.metric)) {
				throw new MetricThresholdConfigurationException("A threshold names no metric.");
			}
			// A missing yellow or red skips the order check, and equal values pass. With
			// lowerIsBetter, yellow 10 and red 20 pass while yellow 30 and red 20 fail. Otherwise
			// yellow 80 and red 50 pass while yellow 40 and red 50 fail.
			if (threshold.yellow != null && threshold.red != null
					&& (threshold.lowerIsBetter ? threshold.yellow > threshold.red : threshold.yellow < threshold.red)) {
				throw new MetricThresholdConfigurationException(
						"The yellow threshold of " + threshold.metric + " must come before the red one.");
			}
		}
	}
}
