package com.melnevo.index.external;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;

/**
 * The external analysis results of a project that the analysis merged, one layer per upload commit in the store
 * "external-analysis-results" (read through a CommitLayeringBranchingLayer).
 */
public class ExternalAnalysisResultIndex extends IndexBase implements IProjectIndex {

	/** The name of the store of the results. */
	public static final String RESULTS_STORE = "external-analysis-results";
}
