/*
 * Hidden legacy endpoint for Istanbul-based JavaScript coverage. It merges query and multipart
 * form parameters, requires a version, and passes commit, version, message, partition and body to
 * IstanbulSourceMappedCoverageUploadService. Line numbers are resolved there against previously
 * uploaded source maps. A NotFoundException from the delegate becomes a 400, and a normal return
 * gives a plain-text "success".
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
 * Receiver for coverage data from the Istanbul-based JS coverage agent.
 */
@Hidden
@Path("p/{project}/istanbul-tga-coverage-upload")
public class LegacyIstanbulSourceMappedCoverageUploadService extends ApiBase {

	/**
	 * Supplies query parameters so "t", "version", "message" and "partition" can be given in the
	 * URL as well as in the form.
	 */
	@Context
	private UriInfo uri;

	/**
	 * Used to obtain the delegate as a managed resource with its own injected context.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Receive a coverage upload example:
	 * curl -F "report=@coverage.json" -F message=myMessageForMyExecution http://localhost:8080/p/testproject/istanbul-tga-coverage-upload
	 */
	@POST
	@Operation(summary = "Upload Istanbul-based coverage", description = "Uploads coverage information from the " +
			"Istanbul-based TGA profiler. Performs resolution of line numbers based on uploaded source maps.", tags = {
			"External Analysis"}, responses = {
			@ApiResponse(responseCode = "400", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Unable to parse the uploaded report"),
			@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
			@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
			@ApiResponse(responseCode = "400", description = "Missing value for parameter version."),
			@ApiResponse(responseCode = "400", description = "Uploaded coverage file has no meta data.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response uploadIstanbulCoverage(
			@RequestBody(required = true) MultiPart multiPart
	)
			throws StorageException {

		Map<String, String> parameters;
		try {
			// The merged map is the only place the legacy parameter names are read from below.
			parameters = LegacyExternalReportUploadServiceUtils.mergeParameters(uri, multiPart);
		} catch (IOException e) {
			// A failure to read the multipart body becomes a 500.
			throw new InternalServerErrorException(e);
		}
		// Fails fast on a missing version, before any report part is read.
		LegacyExternalReportUploadServiceUtils.requireVersionParameter(parameters);

		IstanbulSourceMappedCoverageUploadService resource = resourceContext
				.getResource(IstanbulSourceMappedCoverageUploadService.class);
		try {
			// Here message is passed before partition, the reverse of the .NET ephemeral
			// forwarder; this order must follow the delegate's parameter list. A missing "t" is
			// handed to parseCommit as null.
			resource.uploadIstanbulSourceMappedCoverage(UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")),
					parameters.get("version"), parameters.get("message"),
					parameters.get("partition"), multiPart);
		} catch (NotFoundException e) {
			// Turned into a 400 with the same message, since these cases come from the request's
			// parameters.
			throw new BadRequestException(e.getMessage(), e);
		}

		// MediaType.TEXT_PLAIN is the same "text/plain" that the other legacy forwarders write as
		// a literal.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
