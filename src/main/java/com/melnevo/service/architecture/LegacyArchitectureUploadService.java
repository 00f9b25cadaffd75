/*
 * Each endpoint hands its call to an ArchitectureUploadService instance obtained from the JAX-RS
 * resource context. It forwards the same arguments and turns only a NotFoundException from the
 * delegate into a BadRequestException. On success it answers 200 with the plain-text body
 * "success", not the empty response the delegate's void methods would give. Both POST methods
 * share one path, so JAX-RS picks by request content type: multipart form data goes to the second,
 * other bodies to the first. Every operation is guarded by EDIT_ARCHITECTURES on the project
 * before the delegate runs.
 */
package com.melnevo.service.architecture;

import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Legacy service for uploading and deleting architectures.
 */
@Path("p/{project}/architecture-upload")
@Hidden
public class LegacyArchitectureUploadService extends ApiBase {

	/**
	 * Injected per request by the JAX-RS runtime; it is the only way these methods reach the
	 * delegate, so nothing here works if the class is built outside that runtime.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * <p>
	 * Uploads architecture in JSON format.
	 * </p>
	 */
	@POST
	@Operation(summary = "Upload architecture", description = "Uploads architecture in JSON format.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response uploadArchitecture(@BeanParam ExternalUploadServiceQueryOptions additionalUploadOptions,
									   @Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String message,
									   @RequestBody(required = true) ArchitectureUploadService.ArchitectureInfoWithUniformPath contents) throws SolmeRioException {
		// Obtained through the resource context rather than with new, so the runtime performs its
		// injection on the delegate as it would for a resource it routes to itself.
		ArchitectureUploadService delegate = resourceContext.getResource(ArchitectureUploadService.class);
		// Only NotFoundException is caught; any other failure from the delegate, including its own
		// 400 errors, reaches the client unchanged.
		try {
			// Arguments are passed straight through, so the message default of this endpoint is
			// what the delegate records.
			delegate.uploadArchitecture(additionalUploadOptions, message, contents);
		} catch (NotFoundException e) {
			// this endpoint reports a missing revision as bad request
			throw new BadRequestException(e.getMessage(), e);
		}
		// The media type is set explicitly, so the body stays text/plain even when the client's
		// Accept header prefers XML or JSON from the listed types.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Upload one or multiple architectures given as multipart data.
	 *
	 * @param multiPart a multipart file containing the architectures.
	 */
	@POST
	@Operation(summary = "Upload architecture", description = "Uploads (an) architecture(s) as multipart data.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "No path for architecture given."),
			@ApiResponse(responseCode = "400", description = "Architecture path must have extension .architecture."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response uploadArchitecture(@BeanParam ExternalUploadServiceQueryOptions additionalUploadOptions,
									   @Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String message,
									   @Parameter(description = "The parameter that determines the upload format.") @QueryParam("format") ArchitectureConverter.EArchitectureFormat format,
									   @Parameter(description = "The parameter used for passing in a template architecture.") @QueryParam("template") String templatePath,
									   MultiPart multiPart) throws StorageException, BadRequestException {
		// A fresh delegate is looked up on every call; no delegate state is shared between
		// requests through this class.
		ArchitectureUploadService delegate = resourceContext.getResource(ArchitectureUploadService.class);
		// The wrapped exception keeps the delegate's message and cause, so the 400 response
		// carries the same text a 404 would have carried.
		try {
			// This endpoint declares no default for format, so an omitted format reaches the
			// delegate as null instead of MELNEVO_ARCHITECTURE.
			delegate.uploadArchitecture(additionalUploadOptions, message, format, templatePath, multiPart);
		} catch (NotFoundException e) {
			// this endpoint reports a missing revision as bad request
			throw new BadRequestException(e.getMessage(), e);
		}
		// Reached only when the delegate returns normally; a StorageException or
		// BadRequestException from it skips this line and propagates.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Deletes an architecture at the specified UniformPath from the project.
	 *
	 * @param uniformPath UniformPath of the architecture to delete
	 */
	@DELETE
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Delete architecture", description = "Deletes the architecture identified by the provided architecture path.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Can't perform architecture delete for project with no architecture commit."), })
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response deleteArchitecture(@BeanParam ExternalUploadServiceQueryOptions additionalUploadOptions,
									   @Parameter(description = "The uniform path of the deleted architecture") @PathParam("uniformPath") UniformPath uniformPath,
									   @Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String message) throws StorageException {
		// Same lookup as the upload methods, so a delete gets an equally injected delegate.
		ArchitectureUploadService delegate = resourceContext.getResource(ArchitectureUploadService.class);
		// As with the uploads, the missing-revision case is the only one whose status changes
		// here.
		try {
			// The uniform path arrives as a single path segment, because the template
			// {uniformPath} carries no custom pattern, unlike the assessment service's
			// {uniformPath: .*}.
			delegate.deleteArchitecture(additionalUploadOptions, uniformPath, message);
		} catch (NotFoundException e) {
			// this endpoint reports a missing revision as bad request
			throw new BadRequestException(e.getMessage(), e);
		}
		// Answered with 200 and text/plain "success", matching the two upload methods.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
