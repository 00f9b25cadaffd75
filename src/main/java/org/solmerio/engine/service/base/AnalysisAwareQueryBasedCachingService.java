package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;

/** Base of the services that read analysis results at the commit that the parameter "t" names. */
public abstract class AnalysisAwareQueryBasedCachingService extends SolmeRioServiceBase {

	/** The parameter that names the commit: a timestamp, optionally prefixed by the branch and a colon. */
	public static final String COMMIT_PARAMETER = "t";

	/** Returns the history access option of the commit in the query; the default branch head without one. */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query) throws StorageException, BadRequestException {
		String commit = query.getStringParameter(COMMIT_PARAMETER);
		if (commit == null || commit.isEmpty()) {
			return readDefaultBranchHead();
		}
		return determineHistoryOption(UnresolvedCommitDescriptorUtils.parseCommit(commit));
	}
}
