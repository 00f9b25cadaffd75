/*
 * Hidden legacy endpoints under p/{project}/external-analysis for getting, filling, committing and
 * deleting upload sessions. Each method obtains the newer ExternalAnalysisSessionService or
 * ExternalAnalysisImportService from the injected ResourceContext and forwards to it. The two
 * insert variants hand NotFoundException and BadRequestException to the shared legacy helpers, and
 * delete rethrows a not-found session as BadRequestException, so a missing session is reported
 * with the 400 the legacy responses list. Every successful write returns the plain string
 * "success". A client typically gets an ID with GET, sends results with PUT on that ID, then POSTs
 * to commit or DELETEs to abandon; the PUT without an ID does everything in one call.
 */
package com.melnevo.service.external.input;

import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * API endpoint for uploading external analysis results in sessions. It handles session creation, commit, deletion
 * and content upload.
 */
@Hidden
@Path("p/{project}/external-analysis")
public class LegacyExternalAnalysisImportService extends ApiBase {

	/**
	 * JAX-RS injects this context. getResource returns a resource instance with its own injections
	 * resolved, which is why the delegates are looked up here instead of being constructed with
	 * new.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Starts new session.
	 */
	@GET
	@Operation(summary = "Get session ID", description = "This endpoint is used to obtain a new session ID.", tags = {
			"External Analysis" }, responses = { @ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces(MediaType.TEXT_PLAIN)
	public String obtainSessionId(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// The session service gets the same query options, so partition, message and revision
		// rules are enforced there.
		ExternalAnalysisSessionService resource = resourceContext
				.getResource(ExternalAnalysisSessionService.class);
		// The new session ID is returned as the plain-text body and is what later calls pass as
		// sessionId.
		return resource.createSession(parameters);
	}

	/**
	 * Commits analysis results of the session.
	 */
	@POST
	@Path("{sessionId}")
	@Operation(summary = "Upload external metrics", description = "Commits and closes the given session."
			+ "The content of the request body is ignored.", tags = { "External Analysis" }, responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public String commitAnalysisResults(@PathParam("sessionId") String sessionId) throws StorageException {
		// The request body is not read; only the path's session ID is used to commit.
		ExternalAnalysisSessionService resource = resourceContext
				.getResource(ExternalAnalysisSessionService.class);
		resource.commitAnalysisResults(sessionId);
		// A not-found session from the delegate is not caught here and propagates unchanged,
		// matching the 404 listed for this operation.
		return "success";
	}

	/**
	 * Conveys analysis results for session
	 */
	@PUT
	@Path("{sessionId}")
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. "
			+ "For performance reasons, it is recommended to batch calls to this service, " + "i.e. not commit all files using single calls.", tags = {
					"External Analysis" }, responses = {
							@ApiResponse(responseCode = "400", description = "Partition name not provided."),
							@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
							@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
							@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
							@ApiResponse(responseCode = "400", description = "No session with provided id found."),
							@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response insertAnalysisResults(@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos importInfos) throws StorageException {
		// Forwards to the current import service, which performs session lookup and validation for
		// the given ID.
		ExternalAnalysisImportService resource = resourceContext
				.getResource(ExternalAnalysisImportService.class);

		try {
			resource.uploadExternalAnalysisResults(sessionId, parameters, importInfos);
		} catch (NotFoundException e) {
			// Both exception types are handed to the legacy helpers instead of propagating
			// directly, so this path keeps the legacy error format.
			LegacyExternalReportUploadServiceUtils.handleNotFoundException(e);
		} catch (BadRequestException e) {
			LegacyExternalReportUploadServiceUtils.handleBadRequestException(e);
		}
		// The success body is always plain text, whatever media type the client accepts among
		// those in @Produces.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}



	/**
	 * Conveys analysis results for session
	 */
	@PUT
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response insertAnalysisResults(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos externalAnalysisImportInfos)
			throws StorageException {
		ExternalAnalysisImportService resource = resourceContext
				.getResource(ExternalAnalysisImportService.class);

		try {
			// The "auto-create" ID asks the delegate to create a session, upload and commit in one
			// step, so no prior GET is needed.
			resource.uploadExternalAnalysisResults("auto-create", parameters, externalAnalysisImportInfos);
		} catch (NotFoundException e) {
			LegacyExternalReportUploadServiceUtils.handleNotFoundException(e);
		} catch (BadRequestException e) {
			LegacyExternalReportUploadServiceUtils.handleBadRequestException(e);
		}
		// Same plain-text success reply as the variant that takes a session ID.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Deletes session
	 */
	@DELETE
	@Path("{sessionId}")
	@Operation(summary = "Delete session", description = "This method is used to delete a session in case of abortion.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "No session with provided id found.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response deleteAnalysisResults(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId)
			throws StorageException {
		ExternalAnalysisSessionService resource = resourceContext
				.getResource(ExternalAnalysisSessionService.class);
		try {
			// The session service deletes the session and its uploaded results.
			resource.deleteAnalysisResults(sessionId);
		} catch (NotFoundException e) {
			// The not-found case is rethrown as BadRequestException with the same message and
			// cause, giving the 400 documented for an unknown session.
			throw new BadRequestException(e.getMessage(), e);
		}
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}
}
