/*
 * Serves a legacy PUT path for non-code metric uploads by handing the request to
 * NonCodeMetricUploadService, which does all parsing and session handling. This class only fixes
 * the session id and wraps the outcome in a plain-text reply.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.report.generic.NonCodeMetricsEntry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Path("p/{project}/add-non-code-metrics")
public class LegacyNonCodeMetricUploadService extends ApiBase {

    @Context
    private ResourceContext resourceContext;

    @PUT
	@Operation(summary = "Upload non-code metrics", description = "Uploads non-code metrics to the system.")
    @RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public Response uploadNonCodeMetrics(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics)
			throws StorageException {
		// The delegate is obtained from the JAX-RS resource context rather than created with new,
		// so the container performs its injections as it would for a directly requested resource.
		NonCodeMetricUploadService nonCodeMetricUploadService = resourceContext
				.getResource(NonCodeMetricUploadService.class);
		// auto-create asks the delegate to create a session, upload and commit in one step, so
		// legacy callers never handle a session id.
		nonCodeMetricUploadService.uploadNonCodeMetrics("auto-create", parameters, externalNonCodeMetrics);
		// Reached only if the delegate returned without throwing; there is no catch here, so its
		// exceptions propagate unchanged.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
