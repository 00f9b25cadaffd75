/*
 * Keeps an older upload URL working by turning each request into a call to
 * ExternalReportUploadService. Parameters from the request URI and multipart body are merged into
 * one map, a missing session becomes auto-create, and the newer resource does the upload.
 * Not-found and bad-request errors are passed to helper handlers, and a completed upload is
 * answered with the plain text "success".
 */
package com.melnevo.service.upload;

import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Legacy API endpoint to add external reports to a Melnevo project.
 */
@Hidden
@Path("p/{project}/external-report")
public class LegacyExternalReportUploadService extends ApiBase {

	/**
	 * Injected by JAX-RS and needed for the URI's parameters when merging.
	 */
	@Context
	private UriInfo uri;

	/**
	 * Injected so the newer service is obtained as a managed resource with its own injections
	 * rather than built directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/** All external findings are added to this session. */
	@POST
	@Operation(summary = "Upload report", description = "Imports external analysis results.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported by Melnevo."),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported for upload."),
					@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response uploadReportWithQueryParams(@RequestBody(required = true) MultiPart multiPart)
			throws StorageException {
		Map<String, String> parameters;
		try {
			parameters = LegacyExternalReportUploadServiceUtils.mergeParameters(uri, multiPart);
		} catch (IOException e) {
			// A failure while reading the parameters becomes a 500 rather than a client error.
			throw new InternalServerErrorException(e);
		}
		String sessionId = parameters.get("session");
		// Without a session, auto-create makes the newer service create a session, upload to it
		// and commit it in one step.
		if (sessionId == null) {
			// when no session parameter was given, we create a new session -> to achieve
			// this we need to pass "auto-create"
			sessionId = "auto-create";
		}

		ExternalReportUploadService resource = resourceContext.getResource(ExternalReportUploadService.class);
		try {
			// The same multipart object is passed on, so the newer service extracts the reports
			// from it again.
			resource.uploadReport(sessionId, LegacyExternalReportUploadServiceUtils
					.toExternalReportUploadServiceQueryOptionsObject(parameters), multiPart);
		} catch (NotFoundException e) {
			// Not-found and bad-request errors go to helpers that shape the legacy response, while
			// other exceptions propagate unchanged.
			LegacyExternalReportUploadServiceUtils.handleNotFoundException(e);
		} catch (BadRequestException e) {
			LegacyExternalReportUploadServiceUtils.handleBadRequestException(e);
		}

		// A completed upload is answered with plain text, whichever of the listed media types the
		// client accepts.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
