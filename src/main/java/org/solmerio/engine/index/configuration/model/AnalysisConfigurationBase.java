package org.solmerio.engine.index.configuration.model;

/** An analysis that an analysis group configures, e.g. a check of the check registry. */
public abstract class AnalysisConfigurationBase {

	/** Returns the name of the analysis. */
	public abstract String getName();
}
