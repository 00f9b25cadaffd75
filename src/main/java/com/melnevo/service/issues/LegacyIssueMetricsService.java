/*
 * Exposes a PUT endpoint under p/{project}/issue-metrics, hidden from the generated API
 * description, that creates an issue metric descriptor by forwarding the request body to
 * IssueMetricsService.
 */
package com.melnevo.service.issues;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Hidden
@Path("p/{project}/issue-metrics")
public class LegacyIssueMetricsService {

	/**
	 * Injected by the JAX-RS runtime and used to get IssueMetricsService as a runtime-managed
	 * resource, so that service's own injected fields are set.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Creates a new issue metric descriptor.
	 */
	@PUT
	@Operation(summary = "Create issue metric", description = "Creates an issue metric descriptor in the system.")
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_METRICS)
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response createIssueMetricDescriptor(
			@RequestBody(required = true) IssueMetricDescriptor issueMetricDescriptor)
			throws StorageException, UnauthorizedException {
		IssueMetricsService issueMetricsService = resourceContext.getResource(IssueMetricsService.class);
		issueMetricsService.createIssueMetricDescriptor(issueMetricDescriptor);
		// The reply body is the plain-text string success, and errors leave as the declared
		// StorageException or UnauthorizedException.
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
