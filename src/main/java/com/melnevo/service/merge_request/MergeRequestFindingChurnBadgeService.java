/*
 * Serves an SVG badge that summarizes the finding delta between the source and target commit of a
 * merge request. The inherited commit-delta flow resolves the two commits and then calls
 * processCommitDelta. That method computes the delta with MergeRequestFindingChurnCalculator,
 * using default filter settings and the inherited merge-base info, and renders the result with
 * FindingBadgeCreator. A missing user, a bad request, or a failure during computation or rendering
 * is answered with an unauthorized or error badge instead of an exception.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.badge.BadgeCreatorBase;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Web-UI service for creating badges for the number of added/deleted/unchanged
 * findings of a merge request.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "finding-merge-request-badge.svg", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings). Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class MergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	/**
	 * The query is not read here, so filter parameters sent by the caller have no effect on the
	 * badge; the delta is always computed with default filter settings.
	 */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws ServiceException {
		// Declared outside the first try block because the second try block renders it.
		FindingDelta delta;
		try {
			// A fresh calculation context is built from this request's service info for each call.
			FindingsCalculationInfo findingsCalculationContext = new FindingsCalculationInfo(getServiceInfo());
			// Merge-base info comes from the inherited accessor; findings in modified code count
			// only for changes made since that common commit.
			MergeBaseInfo mergeParentInfo = getMergeBaseInfo();
			delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
					new BasicFindingsFilterSettings(), findingsCalculationContext, mergeParentInfo);
		} catch (StorageException | ServiceException e) {
			// Storage and service failures are logged here rather than propagated, because the
			// caller expects an image in every case.
			getLogger().error("Could not compute merge-request information for finding badge", e);
			// The error badge is returned as a normal result, so the client still receives SVG
			// content.
			return BadgeCreatorBase.createErrorBadgeResponse();
		}

		try {
			// The delta is rendered to SVG by FindingBadgeCreator and wrapped with the SVG MIME
			// type.
			return new HttpResult(EMimeType.SVG, new FindingBadgeCreator(delta, true).createBadge());
		} catch (InternalServerErrorException e) {
			// Rendering failures signalled by InternalServerErrorException are handled the same
			// way as calculation failures.
			getLogger().error("Could not create finding badge", e);
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Requests without a user get an unauthorized badge before any commit resolution or delta
		// computation takes place.
		if (info.getUser() == null) {
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		}

		try {
			// The inherited flow resolves the commits and ends in processCommitDelta above.
			return super.process(query);
		} catch (BadRequestException e) {
			// Only BadRequestException becomes an error badge here; other service and storage
			// exceptions from the inherited flow propagate.
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}
}
