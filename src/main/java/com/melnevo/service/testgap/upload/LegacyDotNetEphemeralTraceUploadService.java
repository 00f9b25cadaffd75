/*
 * Hidden legacy endpoint for .NET ephemeral profiler coverage. It accepts parameters either from
 * the query string or from form fields in the multipart body. The two sources are merged into one
 * map, the version is required, and the values are passed to DotNetEphemeralTraceUploadService. A
 * NotFoundException from the delegate is reported as 400, and success as plain-text "success".
 */
package com.melnevo.service.testgap.upload;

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
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Imports trace data from .NET ephemeral profiler runs.
 */
@Hidden
@Path("p/{project}/dotnet-ephemeral-trace-upload")
public class LegacyDotNetEphemeralTraceUploadService extends ApiBase {

	/**
	 * Supplies the query parameters that are merged with the multipart form fields.
	 */
	@Context
	private UriInfo uri;
	@Context
	private ResourceContext resourceContext;


	/**
	 * Upload endpoint for reports of executed methods based on the .NET ephemeral profiler.
	 */
	@POST
	@Operation(summary = "Upload .NET ephemeral profiler coverage", description = "Service for importing coverage " +
			"information from the .NET ephemeral profiler (profiles only on the method level).", tags = {"External Analysis"}, responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
			@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
			@ApiResponse(responseCode = "400", description = "Missing value for parameter version."),
	}
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response uploadDotNetEphemeralCoverage(
			@RequestBody(required = true) MultiPart multiPart)
			throws StorageException {

		Map<String, String> parameters;
		try {
			// Builds one name-to-value map from both the URI and the multipart body, so callers
			// may send the values either way.
			parameters = LegacyExternalReportUploadServiceUtils.mergeParameters(uri, multiPart);
		} catch (IOException e) {
			// A failure to read the multipart body is a server error, not a client one.
			throw new InternalServerErrorException(e);
		}
		// Rejects a request without a version before the delegate is created or any trace is read.
		LegacyExternalReportUploadServiceUtils.requireVersionParameter(parameters);

		DotNetEphemeralTraceUploadService resource = resourceContext.getResource(DotNetEphemeralTraceUploadService.class);
		try {
			// Values are looked up by their legacy names "t", "version", "partition" and
			// "message". Absent optional ones are passed to the delegate as null.
			resource.uploadDotNetEphemeralTrace(UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")),
					parameters.get("version"), parameters.get("partition"),
					parameters.get("message"), multiPart);
		} catch (NotFoundException e) {
			// Reported as 400 with the delegate's message, matching the documented responses for
			// unknown sessions or versions.
			throw new BadRequestException(e.getMessage(), e);
		}

		// Reached only if the delegate completed; the body is plain text.
		return Response.ok("success", "text/plain").build();
	}

}
