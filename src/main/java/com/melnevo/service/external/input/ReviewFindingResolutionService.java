/*
 * Resolves a code review finding by importing it into the code-review-findings partition through
 * an auto-created external-analysis session. The endpoint packs the finding id, the commit, an
 * upload message naming the current user and the partition into query options. It then calls the
 * inherited process method with no request parts. processRequest, the override of the base class
 * hook, reads the finding from the tracked-findings-by-id index at the requested commit and
 * answers 404 if it is absent. Otherwise it merges an import info for the finding's file into the
 * session.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Marks a finding as resolved in a code review session.
 */
@Path("api/projects/{project}/review-findings/{findingId}/resolution")
public class ReviewFindingResolutionService
		extends SessionBasedExternalAnalysisServiceBase<ReviewFindingResolutionServiceQueryOptions> {

	/**
	 * Requires only VIEW permission, like the review finding creation endpoint, rather than
	 * EXTERNAL_UPLOADS.
	 */
	@POST
	@Operation(summary = "Resolve code review finding", description = "Mark the provided code review finding as resolved.", tags = "Findings", responses = {
			@ApiResponse(responseCode = "404", description = "Finding with given ID not found."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void resolveReviewFinding(
			@Parameter(description = "ID of the resolved finding") @PathParam("findingId") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		logManager.logParameter("id", findingId);

		ReviewFindingResolutionServiceQueryOptions parameters = new ReviewFindingResolutionServiceQueryOptions();
		parameters.setCommit(commit);
		parameters.setFindingId(findingId);
		// The current user's full name is embedded, so each resolution upload names who made it.
		parameters.setUploadMessage("Code Review Finding Resolution by " + getServiceInfo().getUser().getFullName());
		// Same partition name that ReviewFindingImportService uses when creating review findings,
		// so resolutions go into the partition that holds those findings.
		parameters.setPartition("code-review-findings");

		// Request parts are null because processRequest never reads them; it takes everything it
		// needs from the options built above.
		process(HttpMethod.POST, null, parameters, "auto-create");
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> requestParts, ReviewFindingResolutionServiceQueryOptions parameters)
			throws StorageException {
		// The commit from the t query parameter decides which history state of the findings index
		// is read.
		HistoryAccessOption historyOption = determineHistoryOption(parameters.getCommit());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				historyOption);

		TrackedFinding trackedFinding = trackedFindingsByIdIndex.getValue(parameters.getFindingId());
		// A missing id becomes a 404 before anything is written to the session index.
		if (trackedFinding == null) {
			throw new NotFoundException("No such finding: " + parameters.getFindingId());
		}

		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		// The info is keyed by the finding's uniform path, with an empty findings list and the
		// tracked finding as the third argument; this is how the request marks that finding as
		// resolved.
		infos.addInfo(new ExternalAnalysisImportInfoFindings(trackedFinding.getLocation().getUniformPath(),
				Collections.emptyList(), Collections.singletonList(trackedFinding)));
		// Wrapped in a one-element list because the merge method takes a list of infos, as in the
		// other upload services.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(infos));
	}

}
