/*
 * Imports external findings that already use the generic per-file format into an import session.
 * The POST endpoint wraps the request body as upload parts and passes them to the base class's
 * process method. That method resolves or creates the session, checks the parameters and then
 * calls processRequest back. processRequest reads the repository at the session's commit, sets up
 * the generic parser with those indexes, parses the findings and merges the parser's result into
 * the session. Parse failures become 400 responses, which process answers by deleting the session
 * and recording a failed status.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.generic.ExternalFindingFileData;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
import com.melnevo.index.report.parser.ReportParserException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Service for importing external findings that are already in the generic external findings format.
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-findings")
public class SimpleExternalFindingImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {
	/**
	 * Uploads a set of external findings per file into the given session.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external findings", description = "Adds external findings to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis", "Findings" }, responses = {
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalFindings(@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalFindingFileData> externalFindings)
			throws StorageException {
		// Copies into a new list because a List of ExternalFindingFileData is not assignable to a
		// List of IExternalUploadRequestPart under Java generics, even though each element is one.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalFindings);

		// The returned session is ignored here; with the id "auto-create" this single call creates
		// the session, imports the findings and commits it.
		process(HttpMethod.POST, requestParts, parameters, sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> requestBodyParts,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		CommitDescriptor commit = session.getCommit();
		// Reads at the session commit's branch and timestamp, so paths and file content resolve
		// against the state the session belongs to. In auto-create mode that timestamp may have
		// been moved forward to keep the commit unique per session.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class,
				"content", historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccess);
		// Unlike the other indexes, this one is opened globally and without history access, so it
		// does not depend on the session commit.
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex =
				getGlobalStorageSystem()
						.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		GenericExternalFindingsParser parser = new GenericExternalFindingsParser();
		parser.init(tokenElementIndex, binaryElementIndex, pathLookupIndex, null,
				externalFindingsGroupDescriptionIndex);

		// Casts each part back to ExternalFindingFileData. This holds for parts built by
		// uploadExternalFindings, and the parser needs the concrete type.
		List<ExternalFindingFileData> findings = new ArrayList<>();
		for (IExternalUploadRequestPart datum : requestBodyParts) {
			findings.add((ExternalFindingFileData) datum);
		}
		try {
			parser.parseReport(findings);
			// Wraps the parser's collected infos in a one-element list and merges them into the
			// data already stored for this session. This is how repeated batched calls to the same
			// session add up.
			sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(parser.getInfos()));

		} catch (ReportParserException e) {
			// BadRequestException is a WebApplicationException, so process catches it, deletes the
			// session and its commit, and stores a failed upload step before rethrowing it.
			throw new BadRequestException("Failed to parse report: " + e.getMessage(), e);
		}
	}

}
