/*
 * Keeps the old external-metric URL working as an endpoint hidden from the API docs. Each of its
 * three methods fetches an ExternalMetricDescriptionService through the JAX-RS resource context
 * and forwards the call unchanged. Permission requirements and produced media types are declared
 * here for the legacy path. Reading, storing and deleting are left to the delegate, and the write
 * methods answer with a plain-text success body once the delegate returns without throwing.
 */
package com.melnevo.service.external;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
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
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Serves the legacy external-metric URLs by delegating to
 * {@link ExternalMetricDescriptionService}.
 */
@Hidden
@Path("external-metric")
public class LegacyExternalMetricDescriptionService extends ApiBase {

	/**
	 * Injected by the JAX-RS runtime; getResource on it builds the delegate initialized for the
	 * current request, with its own injected context.
	 */
	@Context
	private ResourceContext resourceContext;

	/** @see ExternalMetricDescriptionService#getMetricSchemaEntries() */
	@GET
	@Operation(summary = "Get metrics", description = "Retrieves the available external metrics.")
	@RequiresNoPermission
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public List<MetricSchemaChangeEntry> getMetricSchemaEntries() throws StorageException {
		// Resolved on every call, so the delegate is bound to the current request rather than to a
		// stored instance.
		ExternalMetricDescriptionService resource = resourceContext
				.getResource(ExternalMetricDescriptionService.class);
		// Returns the delegate's list as is; the response format is chosen from the produced media
		// types by content negotiation.
		return resource.getMetricSchemaEntries();
	}

	/**
	 * Add or change a list of external metrics.
	 *
	 * @see ExternalMetricDescriptionService#putExternalMetrics(List)
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Operation(summary = "Put metrics", description = "Adds a set of external metrics to the schema. "
			+ "Overwrites already existing metrics.", responses = {
					@ApiResponse(responseCode = "400", description = "Invalid external metric entry provided."),
					@ApiResponse(responseCode = "400", description = "Invalid external metric description.") })
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response putExternalMetrics(
			@RequestBody(required = true) List<MetricSchemaChangeEntry> metrics) throws StorageException {
		ExternalMetricDescriptionService resource = resourceContext
				.getResource(ExternalMetricDescriptionService.class);
		// Any exception from the delegate, such as a rejected entry, propagates and skips the
		// success response below.
		resource.putExternalMetrics(metrics);
		// The body is the literal text success with a text/plain type, whichever of the listed
		// media types the client accepts.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Delete an external metric.
	 *
	 * @see ExternalMetricDescriptionService#deleteExternalMetric(String)
	 */
	@DELETE
	@Path("{metricName}")
	@Operation(summary = "Delete metric", description = "Deletes an external metric.", responses = {
			@ApiResponse(responseCode = "400", description = "Provided external metric is still used in analysis profile(s).") })
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response deleteExternalMetric(
			@Parameter(description = "Metric to delete") @PathParam("metricName") String unsanitizedMetricName)
			throws StorageException {
		// Resolved the same way as in the other methods, so the delete runs against a
		// request-bound delegate.
		ExternalMetricDescriptionService resource = resourceContext
				.getResource(ExternalMetricDescriptionService.class);
		// The path segment is passed on exactly as received, without any cleaning in this class.
		resource.deleteExternalMetric(unsanitizedMetricName);
		// Reached only when the delete did not throw; a metric still used by an analysis profile
		// is documented as a 400 instead.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}
}
