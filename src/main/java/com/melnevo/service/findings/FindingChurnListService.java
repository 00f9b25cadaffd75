/*
 * Answers a GET for the finding churn of one commit, named in the URL target after the slash. It
 * checks read permission, looks up the stored churn for that commit and refreshes the death
 * commits of its findings from the branch head. It then serializes the result.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides the detailed list of added and resolved findings for a given commit
 */
@ASolmeRioService(id = "finding-churn-list/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides the findings churn (i.e. the list of added and deleted findings) for a given timestamp.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "FindingChurnList",
		description = "Returns the findings churn for the timestamp specified after the slash in the URL.")
public class FindingChurnListService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any index is opened, so a caller without read access
		// learns nothing about the stored churn.
		getPermissions().checkReadCurrentProject();

		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, null);
		CommitDescriptor commit = parseCommit(query.getTarget());
		// An unknown commit yields null. The refresh below is skipped in that case, and null is
		// serialized as the result.
		FindingChurnList churns = index.getEntry(commit);

		// Update death commits of the findings contained in the finding churn list to reflect the latest data.
		if (churns != null) {
			// The head of the commit's own branch is read, so death commits reflect that branch's
			// latest data rather than the state at the requested commit.
			HistoryAccessOption accessHead = HistoryAccessOption.readHead(commit.getBranchName());
			openProjectIndex(TrackedFindingsByIdIndex.class, accessHead).updateDeathCommits(churns.getAllFindings().values());
		}

		return serializeObjectToHttp(churns, query);
	}
}
