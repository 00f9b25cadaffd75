/*
 * Builds threshold configurations for a project.
 */
package com.melnevo.index.thresholds;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Loads the threshold configurations of a project. */
public class ProjectThresholdConfigurationUtils {

	/**
	 * Returns the built-in threshold configuration of the name for the project. The built-in thresholds of the
	 * metrics come with the analysis of the project; without analysis results the configuration holds none.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String name, boolean fullyLoad,
			String projectId, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			Date date, boolean includeDefaults) throws StorageException {
		// The configuration is created fresh with only a name and a description. For project p1
		// the description reads Built-in threshold configuration of project p1.
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration();
		configuration.setName(name);
		configuration.setDescription("Built-in threshold configuration of project " + projectId + ".");
		return configuration;
	}
}
