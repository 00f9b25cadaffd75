/*
 * Three endpoints share one session lifecycle, and all of them require the EXTERNAL_UPLOADS
 * project permission. POST on the session path opens a session and returns its id as plain text,
 * POST on session/{sessionId} commits it, and DELETE on the same path deletes it. Between opening
 * and committing, clients add data through ExternalAnalysisImportService, whose path lies under
 * session/{sessionId}. Each endpoint opens the project's ExternalAnalysisImportSessionIndex, the
 * same index class the import service merges infos into, and hands the work to base-class methods.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Opens, commits and deletes upload sessions. A session collects the data of several uploads at one commit; its
 * commit hands the data to the analysis, its deletion discards it.
 */
@Path("api/projects/{project}/external-analysis/session")
public class ExternalAnalysisSessionService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/** Opens a session and returns its id. */
	@POST
	@Operation(summary = "Create session", description = "Opens a new upload session and returns its ID.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces(MediaType.TEXT_PLAIN)
	public String createSession(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// The partition is checked before the index is opened. Commit and delete need only the
		// session id, so they skip this check.
		requirePartition(parameters);
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// The base class creates the session in the index from the query options; only its id
		// reaches the client, which needs it for every later call on the session.
		return createSession(parameters, sessionIndex).getSessionId();
	}

	/** Commits the session: it takes no more uploads, and the analysis merges its data. */
	@POST
	@Path("{sessionId}")
	@Operation(summary = "Commit session", description = "Commits and closes the given session.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Session has been committed or deleted.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void commitAnalysisResults(@PathParam("sessionId") String sessionId) throws StorageException {
		// Commit and delete both go through the base class, with the id from the path and a
		// freshly opened session index.
		commitSession(sessionId, openProjectIndex(ExternalAnalysisImportSessionIndex.class, null));
	}

	/** Deletes the session and the data it collected. */
	@DELETE
	@Path("{sessionId}")
	@Operation(summary = "Delete session", description = "Deletes the given session and the data it collected.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteAnalysisResults(@PathParam("sessionId") String sessionId) throws StorageException {
		deleteSession(sessionId, openProjectIndex(ExternalAnalysisImportSessionIndex.class, null));
	}

	/** {@inheritDoc} */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> requestBodyParts,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		// This service manages sessions only; it never passes upload data through process.
	}
}
