/*
 * Stores, for each architecture element path, the array of code uniform paths mapped to it;
 * ArchitectureMetricsUtils reads all the entries and filters them by architecture path prefix.
 */
package org.solmerio.engine.index.resource.metrics.architecture;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;

/**
 * For each element of an architecture (by its uniform path below the architectures' prefix), the uniform paths of the
 * code that the architecture maps to it; historized.
 */
public class MetricsToArchitectureMetricsMappingIndex extends ValueIndexBase<String[]> implements IProjectIndex {

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex() {
		super(String[].class);
	}
}
