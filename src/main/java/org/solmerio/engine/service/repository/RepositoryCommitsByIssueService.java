/*
 * Returns the commits linked to an issue. The request target is taken as the issue id and checked
 * against the issue history index. The id is then looked up in the commit-to-issue mapping index,
 * and the resulting collection is serialized for the query.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A Service providing a list of commits which are associated with a given issue id.
 */
@ASolmeRioService(id = "repository-commit-by-issue", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the commits associated with a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of commits associated with the issue specified after the slash.")
public class RepositoryCommitsByIssueService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		String issueId = query.getTarget();

		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		// An unknown id is rejected with an IllegalArgumentException before the mapping index is
		// opened. This keeps an unknown issue distinct from a known issue that simply has no
		// linked commits.
		if (issueHistoryIndex.getById(issueId) == null) {
			throw new IllegalArgumentException("Unknown issue with id '" + issueId + "'.");
		}

		RepositoryCommitIssueMappingIndex commitToIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		// emptyIfNull lets a known issue with no mapped commits produce an empty collection
		// instead of a null body.
		return serializeObjectToHttp(
				CollectionUtils.emptyIfNull(commitToIssueMappingIndex.getCommitsForIssue(issueId)), query);
	}
}
