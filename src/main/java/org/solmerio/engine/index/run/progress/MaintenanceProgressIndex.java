package org.solmerio.engine.index.run.progress;

/** The progress of work that belongs to no project, kept under its own key in the global storage. */
public class MaintenanceProgressIndex extends AnalysisProgressIndexBase {
	// The behaviour is that of the base class.
}
