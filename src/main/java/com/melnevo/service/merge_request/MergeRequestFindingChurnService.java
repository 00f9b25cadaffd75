/*
 * Returns the finding delta of a proposed merge, meaning the added, deleted and unchanged
 * findings, as a serialized object. Unlike the badge service, it builds its filter settings from
 * the request, so the documented filter, assessment-filters and regex parameters can narrow the
 * result. The delta is computed by MergeRequestFindingChurnCalculator against the inherited
 * merge-base info. Exceptions are not caught here and reach the caller.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Web-UI service for the new findings in a merge request.
 */
@ASolmeRioService(id = "finding-merge-request-churn", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates a findings delta (newly added or deleted findings and unchanged findings in modified code) for a given proposed merge. Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a FindingDelta object containing the added/deleted findings.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. Notation: <category>/<group>."
				+ "The group part is optional. If a category or group is given, all matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filters. All matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regexfilter. All matching findings will be included in the result."), })
public class MergeRequestFindingChurnService extends DirectedCommitDeltaServiceBase {

	// Called by the inherited commit-delta flow once the source and target commits are resolved.
	// Storage and service exceptions propagate unchanged, with no fallback result.
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException {
		// The settings are built from the request, so two calls for the same merge can return
		// different deltas when their filter parameters differ.
		BasicFindingsFilterSettings filterSettings = new BasicFindingsFilterSettings(query);
		// Findings in modified code are reported only if the change happened after this merge
		// base.
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo();
		// A new calculation context is created from the current service info on every call, so no
		// state is kept between requests.
		FindingDelta delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
				filterSettings, new FindingsCalculationInfo(getServiceInfo()), mergeBaseInfo);
		// The delta is serialized by the inherited helper, which also receives the query.
		return serializeObjectToHttp(delta, query);
	}
}
