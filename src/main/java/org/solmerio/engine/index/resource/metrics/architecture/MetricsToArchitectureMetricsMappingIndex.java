package org.solmerio.engine.index.resource.metrics.architecture;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;

/**
 * Maps the uniform paths of a project's files to their paths below the architecture components that hold them
 * ({@link ArchitectureMetricsUtils#ARCHITECTURES_ROOT}), historized; empty while no architecture assesses the files.
 */
public class MetricsToArchitectureMetricsMappingIndex extends ChangeTrackingValueIndexBase<String>
		implements IProjectIndex {

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex() {
		super(String.class);
	}
}
