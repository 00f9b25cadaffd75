/*
 * Hidden legacy endpoints under the "p/{project}" path that accept .NET debug info uploads and
 * version deletions. They pass each call unchanged to DotNetDebugInfoUploadService and then answer
 * with a plain-text "success". The delegate is created through the JAX-RS ResourceContext, so it
 * gets its own injected request context. Exceptions thrown by the delegate propagate as they are.
 */
package com.melnevo.service.testgap.upload;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Receives PDB or MDB files for .NET programs.
 */
@Hidden
@Path("p/{project}/dotnet-debug-info-upload")
public class LegacyDotNetDebugInfoUploadService extends ApiBase {

	/**
	 * Used to obtain the delegate service as a managed resource, with its own injected fields,
	 * instead of constructing it directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Endpoint for uploading method mapping information.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Upload debug info", description = "Uploads PDB or MDB files for analysis. "
			+ "Processes an upload of method mapping information.", tags = {"External Analysis",
			"Debugging"})
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response uploadDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which "
					+ "the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true)
			MultiPart multiPart) throws StorageException {
		// A delegate is fetched per request. The commit may be null because the "t" parameter is
		// optional here.
		DotNetDebugInfoUploadService resource = resourceContext.getResource(DotNetDebugInfoUploadService.class);
		resource.uploadDebugInfo(version, commit, multiPart);
		// Sent only when the delegate returns normally. The body is always plain text, whatever
		// media types the annotation lists.
		return Response.ok("success", "text/plain").build();
	}

	/**
	 * Endpoint to delete a program version.
	 */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Delete debug info", description = "Deletes a program version.", tags = {"External Analysis",
			"Debugging"})
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response removeUploadedDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which "
					+ "the uploaded coverage belongs.", required = true) @QueryParam("version") String version)
			throws StorageException {
		// Deletion needs only the version; no commit is resolved here.
		DotNetDebugInfoUploadService resource = resourceContext.getResource(DotNetDebugInfoUploadService.class);
		resource.removeUploadedDebugInfo(version);
		return Response.ok("success", "text/plain").build();
	}

}
