package org.solmerio.engine.service.base;

/** Base of the services that read analysis results at the commit that the parameter "t" names. */
public abstract class AnalysisAwareQueryBasedCachingService extends SolmeRioServiceBase {

	/** The parameter that names the commit: a timestamp, optionally prefixed by the branch and a colon. */
	public static final String COMMIT_PARAMETER = "t";
}
