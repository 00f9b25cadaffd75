/*
 * Returns the analysis state of one branch, serialized for the web UI. The caller needs read
 * permission on the current project and must use GET. The branch is the query target, or the
 * project's default branch when the target is empty. If the branch has no recorded state but the
 * project as a whole is in live analysis, a synthetic LIVE_ANALYSIS state is returned; otherwise
 * the stored state, possibly null, is serialized as is.
 */
package com.melnevo.service.project;

import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Retrieves the {@link AnalysisState} of a defined branch from the {@link BranchAnalysisStateIndex}
 */
@ASolmeRioService(id = "branch-analysis-state", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the most up-to-date information about completed and currently-analyzed projects and branches. The analysis state is obtained from the branch, if it is given as target. Otherwise the analysis state is based on the project's default branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "AnalysisState", description = "Returns the most up-to-date information about branch or project analysis state.")
public class BranchAnalysisStateService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);

		String branchName = query.getTarget();
		if (StringUtils.isEmpty(branchName)) {
			branchName = getDefaultBranchName();
		}

		BranchAnalysisStateIndex branchAnalysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);
		// The project-wide progress index is consulted only when the branch has no entry of its
		// own.
		if (analysisState == null &&
				EAnalysisState.LIVE_ANALYSIS ==
				getProjectStorageSystem()
						.openProjectIndex(ProjectAnalysisProgressIndex.class, null).getAnalysisState()) {
			// The synthetic state carries timestamp 0 because there is no branch-specific
			// timestamp to report.
			analysisState = new AnalysisState(0L, EAnalysisState.LIVE_ANALYSIS);
		}
		return serializeObjectToHttp(analysisState, query);
	}
}
