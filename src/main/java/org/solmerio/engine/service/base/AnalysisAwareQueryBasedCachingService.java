package org.solmerio.engine.service.base;

import java.util.Arrays;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;

/** Base of the services that read analysis results at the commit that the parameter "t" names. */
public abstract class AnalysisAwareQueryBasedCachingService extends SolmeRioServiceBase {

	/** The parameter that names the commit: a timestamp, optionally prefixed by the branch and a colon. */
	public static final String COMMIT_PARAMETER = "t";

	/** Returns the key of the answer to the query: its target and parameters. */
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		StringBuilder key = new StringBuilder(query.getTarget());
		query.getParameters().forEach((name, values) -> key.append('&').append(name).append(Arrays.asList(values)));
		return key.toString();
	}
}
