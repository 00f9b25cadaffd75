/*
 * Exposes a hidden legacy endpoint under p/{project}/javascript-source-map-upload that only
 * forwards to JavaScriptSourceMapUploadService and reshapes its errors. For each request it asks
 * the injected ResourceContext for the delegate and then calls the matching method with the same
 * arguments. A GET turns every BadRequestException from the delegate into a 500 response. A POST
 * does so only when the message contains "Upload failed", passes other bad requests on unchanged,
 * and answers success with the plain text "success". Both operations require the EXTERNAL_UPLOADS
 * project permission.
 */
package com.melnevo.service.testgap.upload;

import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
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

@Hidden
@Path("p/{project}/javascript-source-map-upload")
public class LegacyJavaScriptSourceMapUploadService extends ApiBase {

    /**
     * Injected by the JAX-RS runtime for the current request; it supplies the delegate with its
     * own injections in place, which a plain new instance would lack.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Reads back one stored source map, chosen by commit, application version and generated file
     * name.
     */
    @GET
    @Operation(summary = "Get source map", description = "Retrieves the javascript source map stored for an application version and generated file.", tags = "External Analysis")
    @RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    @Produces({"application/xml", "text/xml", "application/json"})
    public JavaScriptSourceMap getSourceMap(
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true) @QueryParam("t") UnresolvedCommitDescriptor commit,
            @Parameter(description = "The application version to which the uploaded mappings belong", required = true) @QueryParam("version") String version,
            @Parameter(description = "The name of the generated source file whose mappings should be returned"
                    , required = true) @QueryParam("generatedFile") String generatedFileName
    ) throws StorageException {
        // Looked up on every call rather than kept in a field, so the delegate belongs to the
        // current request scope.
        JavaScriptSourceMapUploadService resource = resourceContext.getResource(
                JavaScriptSourceMapUploadService.class);
        try {
            // All three query values are passed through unchanged, so validating them is left to
            // the delegate.
            return resource.getSourceMap(commit, version, generatedFileName);
        } catch (BadRequestException e) {
            // The message and original exception are kept as the cause, so the reason still
            // reaches logs and the response.
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * Accepts multipart form data that holds one or more source map files for a single application
     * version.
     */
    @POST
    @Operation(summary = "Upload source map", description = "Uploads javascript source maps for an application version.", tags = "External Analysis", responses = {
            @ApiResponse(responseCode = "400", description = "Deserialization of the uploaded source map(s) failed."),
    })
    @RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    @Produces({"application/xml", "text/xml", "application/json"})
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response uploadSourceMaps(
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true) @QueryParam("t") UnresolvedCommitDescriptor commit,
            @Parameter(description = "The application version to which the uploaded mappings belong", required = true) @QueryParam("version") String appVersion,
            @RequestBody(description = "Source mapping files to be stored", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation =
                    JavaScriptSourceMap.class)), required = true) MultiPart multiPart
    ) throws BadRequestException, StorageException {
        JavaScriptSourceMapUploadService resource = resourceContext.getResource(
                JavaScriptSourceMapUploadService.class);
        try {
            // The delegate returns nothing, so reaching the next statement without an exception is
            // the only signal that the upload succeeded.
            resource.uploadSourceMaps(commit, appVersion, multiPart);
        } catch (BadRequestException e) {
            // Failed uploads are reported as server errors, other bad requests are passed on
            if (e.getMessage().contains("Upload failed")) {
                // The message and cause are kept when the status changes to 500.
                throw new InternalServerErrorException(e.getMessage(), e);
            } else {
                throw e;
            }
        }
        // The body is always the literal text "success" sent as text/plain, whatever the @Produces
        // list offers.
        return Response.ok().entity("success").type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
