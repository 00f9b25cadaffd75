/*
 * Stores metric threshold configurations by name. One getter returns the value as stored; the
 * other follows the base configuration names and links each loaded base into the configuration
 * that names it.
 */
package org.solmerio.engine.index.configuration.indexes;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The stored metric threshold configurations, by name. */
public class MetricThresholdConfigurationIndex extends ValueIndexBase<MetricThresholdConfiguration>
		implements IGlobalIndex {

	/** Constructor. */
	public MetricThresholdConfigurationIndex() {
		super(MetricThresholdConfiguration.class);
	}

	/** Returns the configuration as stored, without its base configurations, or null. */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(String name)
			throws StorageException {
		return getValue(name);
	}

	/** Returns the configuration with its chain of base configurations loaded (as far as they exist), or null. */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String name) throws StorageException {
		MetricThresholdConfiguration configuration = getValue(name);
		Set<String> loaded = new HashSet<>();
		// The loop stops at a configuration without a base, at a missing base, or at a name it has
		// already visited. With A based on B and B based on A, it links B into A and A into B,
		// then stops when it reaches A again, and that A's base is not loaded.
		for (MetricThresholdConfiguration current = configuration; current != null
				&& current.hasBaseConfiguration() && loaded.add(current.getName());) {
			// A missing base yields null; null is set as the base and ends the loop.
			MetricThresholdConfiguration base = getValue(current.getBaseConfigurationName());
			current.setBaseConfiguration(base);
			current = base;
		}
		return configuration;
	}
}
