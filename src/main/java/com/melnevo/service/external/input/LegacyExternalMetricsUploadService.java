/*
 * Hidden legacy PUT endpoints under p/{project}/add-external-metrics that forward a metric list to
 * ExternalMetricsUploadService.uploadExternalMetrics, either into a named session or with
 * "auto-create". The list is passed through unchanged, so schema lookup, type checks and
 * conversion all happen in the delegate, and any of its 400 errors reaches the legacy helpers
 * here. A NotFoundException from the delegate is also routed through the legacy helpers,
 * consistent with the responses listing a missing session or revision as 400 rather than 404. Both
 * methods answer with the plain string "success" once the delegate returns normally.
 */
package com.melnevo.service.external.input;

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
 * API endpoint for uploading external metrics to a split session. Delegates to {@link ExternalMetricsUploadService}.
 */
@Hidden
@Path("p/{project}/add-external-metrics")
public class LegacyExternalMetricsUploadService extends ApiBase {
	/**
	 * JAX-RS injects this context and uses it to obtain the delegate with its own injected fields,
	 * so the delegate never has to be created by hand.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Session-bound variant: appends the uploaded metrics to the session named in the path. The
	 * session must have been created beforehand, for example through the legacy GET session
	 * endpoint.
	 */
	@PUT
	@Path("{sessionId}")
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
					@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
					@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
					@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response insertAnalysisResults(@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalMetricsUploadService.ExternalMetricsEntry> externalMetrics)
			throws StorageException {
		// The delegate is looked up per request, so it sees the same request scope and project
		// path as this call.
		ExternalMetricsUploadService resource = resourceContext
				.getResource(ExternalMetricsUploadService.class);

		try {
			// The same query options object is forwarded, so partition and upload message must
			// match what the session was created with, as the delegate enforces.
			resource.uploadExternalMetrics(sessionId, parameters, externalMetrics);
		} catch (NotFoundException e) {
			// Both handlers defer to the same legacy helpers used by
			// LegacyExternalAnalysisImportService, so both legacy paths report errors in the same
			// way.
			LegacyExternalReportUploadServiceUtils.handleNotFoundException(e);
		} catch (BadRequestException e) {
			LegacyExternalReportUploadServiceUtils.handleBadRequestException(e);
		}
		// The body is the plain-text string "success" no matter which media type from @Produces
		// the client requested.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Session-less variant: without a session ID in the path, it always uses "auto-create", so a
	 * new session is created, filled and committed within this one request.
	 */
	@PUT
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
					@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
					@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
					@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response insertAnalysisResults(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalMetricsUploadService.ExternalMetricsEntry> externalMetrics)
			throws StorageException {
		// Uses the same delegate lookup as the session-bound variant; only the session ID passed
		// on differs.
		ExternalMetricsUploadService resource = resourceContext
				.getResource(ExternalMetricsUploadService.class);

		try {
			// "auto-create" replaces a real session ID, so no earlier session call is needed and
			// nothing remains open after a successful return.
			resource.uploadExternalMetrics("auto-create", parameters, externalMetrics);
		} catch (NotFoundException e) {
			// Error handling matches the session-bound variant, so callers see the same legacy
			// error shape on both paths.
			LegacyExternalReportUploadServiceUtils.handleNotFoundException(e);
		} catch (BadRequestException e) {
			LegacyExternalReportUploadServiceUtils.handleBadRequestException(e);
		}
		// Reached only when the delegate and the exception helpers return normally, and it reports
		// plain-text success.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}
}
