package org.solmerio.engine.index.run.performance;

/** The performance aggregates of one project, or of the maintenance work, under its key in the global storage. */
public class PerformanceIndex extends PerformanceIndexBase {
	// The behaviour is that of the base class.
}
