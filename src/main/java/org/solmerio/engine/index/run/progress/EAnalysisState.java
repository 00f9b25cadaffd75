package org.solmerio.engine.index.run.progress;

/** The state of the analysis of a project or branch. */
public enum EAnalysisState {

	/** The history is being analyzed for the first time; results are not complete yet. */
	INITIAL_ANALYSIS,

	/** The history is analyzed; new commits are analyzed as they come. */
	LIVE_ANALYSIS
}
