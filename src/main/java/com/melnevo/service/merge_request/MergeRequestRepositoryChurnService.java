/*
 * Returns the repository log entries of a merge request as a serialized list. The commits come
 * from the source-side ancestors in the inherited merge-base info, not directly from the two
 * commit arguments. A log filter is created from the project and global storage, then set up with
 * the query's filtering options and with privacy-related data taken from the requesting user and
 * their permissions. The filter and the commits are then passed to RepositoryChurnServiceUtils to
 * collect the entries.
 */
package com.melnevo.service.merge_request;

import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.findings.RepositoryChurnServiceUtils;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Returns the repository log entries for a given merge request. */
@ASolmeRioService(id = "merge-request-repository-churn", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the repository log entries .")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a FindingDelta object containing the added/deleted findings.")
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = RepositoryLogFilter.class)
public class MergeRequestRepositoryChurnService extends DirectedCommitDeltaServiceBase {

	/** The name of this service. */
	static final String SERVICE_NAME = "merge-request-repository-churn";

	/**
	 * sourceCommit and targetCommit are not used directly; the commit set is taken from
	 * getMergeBaseInfo().
	 */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException {

		RepositoryLogFilter filter = RepositoryChurnServiceUtils.createRepositoryLogFilter(getProjectStorageSystem(),
				getGlobalStorageSystem());
		// Filtering options come from the request, so the same merge request can return different
		// entry lists depending on the query.
		filter.setFilteringOptions(query);
		// Adds the requesting user, their permissions and global storage to the filter, so the
		// entries returned can depend on who is asking.
		filter.setPrivacyRelatedFilteringInfo(true, getGlobalStorageSystem(), getPermissions(), getUser());
		// Only the source's ancestors from the merge-base info are queried.
		return serializeObjectToHttp(RepositoryChurnServiceUtils.getRepositoryLogEntriesForCommits(filter,
				getMergeBaseInfo().getAncestorsOfSource(), getProjectStorageSystem(), getGlobalStorageSystem()),
				query);
	}
}
