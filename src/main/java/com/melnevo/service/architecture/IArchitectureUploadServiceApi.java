package com.melnevo.service.architecture;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Contract for uploading and deleting architectures. Both upload methods are POST with no own
 * path, so the request's content type selects between them: a JSON body goes to the first,
 * multipart form data to the second. Every operation needs EDIT_ARCHITECTURES on the project. A
 * revision that cannot be found is documented as 404 here. The legacy upload service maps the same
 * case to 400, so clients of the two endpoints must not expect matching status codes. In the
 * multipart upload an omitted format falls back to MELNEVO_ARCHITECTURE, and templatePath may be
 * null. All three operations default the commit message to the same text, including delete, so a
 * delete without a message is recorded with the import message. None of the methods return a body,
 * so JAX-RS answers success with 204 rather than 200.
 */
public interface IArchitectureUploadServiceApi {

	/**
	 * <p>
	 * Uploads architecture in JSON format.
	 * </p>
	 */
	@POST
	@Operation(summary = "Upload architecture", description = "Saves an architecture definition.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	void uploadArchitecture(@BeanParam ExternalUploadServiceQueryOptions additionalUploadOptions,
							@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String message,
							@RequestBody(required = true) ArchitectureUploadService.ArchitectureInfoWithUniformPath contents) throws SolmeRioException;

	/**
	 * <p>
	 * Upload one or multiple architectures given as multipart data.
	 * </p>
	 *
	 * @param multiPart a multipart file containing the architectures.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload architecture", description = "Imports an architecture file.", tags = {
			"Architecture" }, responses = {
			@ApiResponse(responseCode = "400", description = "No path for architecture given."),
			@ApiResponse(responseCode = "400", description = "Architecture path must have extension .architecture."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	void uploadArchitecture(@BeanParam ExternalUploadServiceQueryOptions additionalUploadOptions,
							@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String message,
							@Parameter(description = "The parameter that determines the upload format.") @QueryParam("format") @DefaultValue("MELNEVO_ARCHITECTURE") ArchitectureConverter.EArchitectureFormat format,
							@Parameter(description = "The parameter used for passing in a template architecture.") @QueryParam("template") String templatePath,
							@RequestBody(required = true, content = @Content(mediaType = MediaType.MULTIPART_FORM_DATA, schema = @Schema(type = "array", format = "binary", description = "Architecture definition files"))) MultiPart multiPart) throws StorageException, BadRequestException;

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
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Can't perform architecture delete for project with no architecture commit."), })
	void deleteArchitecture(@BeanParam ExternalUploadServiceQueryOptions additionalUploadOptions,
							@Parameter(description = "The uniform path of the deleted architecture") @PathParam("uniformPath") UniformPath uniformPath,
							@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam("message") @DefaultValue("Imported new architecture") String message) throws StorageException;
}
