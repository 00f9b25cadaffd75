/*
 * Keeps the older add-external-findings PUT paths working by forwarding each request to
 * SimpleExternalFindingImportService, obtained through the JAX-RS resource context. One variant
 * appends to a session named in the path. The other passes the auto-create session id, so
 * creation, upload and commit happen in one call. Both catch the NotFoundException and
 * BadRequestException thrown by the delegate, hand them to LegacyExternalReportUploadServiceUtils,
 * and otherwise answer a plain-text success message.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.report.generic.ExternalFindingFileData;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.NotFoundException;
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

/**
 * Legacy service that forwards external finding uploads to the {@link SimpleExternalFindingImportService}.
 */
@Hidden
@Path("p/{project}/add-external-findings")
public class LegacySimpleExternalFindingImportService extends ApiBase {

    /**
     * Injected by the JAX-RS runtime. Both methods use it to get the delegate with its own
     * injections applied instead of instantiating it directly.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Session-based variant: the sessionId path segment selects an existing session, and the query
     * options must match the ones that created it, as the listed 400 responses describe.
     */
    @PUT
    @Path("{sessionId}")
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis", "Findings" }, responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report.") })
    @RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public Response insertAnalysisResults(@PathParam("sessionId") String sessionId,
                                          @BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
                                          @RequestBody(required = true) List<ExternalFindingFileData> externalMetrics)
            throws StorageException {
        SimpleExternalFindingImportService simpleExternalFindingImportService = resourceContext
                .getResource(SimpleExternalFindingImportService.class);
        // Only NotFoundException and BadRequestException are caught; StorageException and any
        // other runtime exception propagate to the caller unchanged.
        try {
            simpleExternalFindingImportService.uploadExternalFindings(sessionId, parameters, externalMetrics);
        } catch (NotFoundException e) {
            // The resulting behaviour, and thus the status the legacy client sees, is left to the
            // shared helper; if the helper returns normally, execution falls through to the
            // success reply.
            LegacyExternalReportUploadServiceUtils.handleNotFoundException(e);
        } catch (BadRequestException e) {
            // Same handling via the helper for rejected input; a normal return from it also ends
            // in the success reply.
            LegacyExternalReportUploadServiceUtils.handleBadRequestException(e);
        }

        // Built only after the delegate or one of the catch handlers completed without throwing.
        return Response.ok("success", MediaType.TEXT_PLAIN).build();
    }

    /**
     * Session-less variant on the bare path: there is no sessionId segment, so a session is
     * created and committed within this single request.
     */
    @PUT
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis", "Findings" }, responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report.") })
    @RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public Response insertAnalysisResults(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
                                          @RequestBody(required = true) List<ExternalFindingFileData> externalMetrics)
            throws StorageException {
        SimpleExternalFindingImportService simpleExternalFindingImportService = resourceContext
                .getResource(SimpleExternalFindingImportService.class);

        try {
            // With auto-create, no session has to exist beforehand. That is why this variant's
            // documented 400 responses leave out the partition and upload-message mismatch cases.
            simpleExternalFindingImportService.uploadExternalFindings(
                    "auto-create", parameters, externalMetrics);
        } catch (NotFoundException e) {
            // Same delegation to the helper as in the session-based variant.
            LegacyExternalReportUploadServiceUtils.handleNotFoundException(e);
        } catch (BadRequestException e) {
            LegacyExternalReportUploadServiceUtils.handleBadRequestException(e);
        }
        // Same reply as the session-based variant once the delegate or a handler returns normally.
        return Response.ok("success", MediaType.TEXT_PLAIN).build();
    }
}
