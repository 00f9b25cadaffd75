/*
 * Hidden legacy endpoint at p/{project}/issue-finding-badge.svg/{issueId}. It delegates to
 * IssueFindingBadgeService and wraps the SVG bytes in a 200 response.
 */
package com.melnevo.service.findings.badge;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Path("p/{project}/issue-finding-badge.svg")
@Hidden
public class LegacyIssueFindingBadgeService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	@GET
	@Path("{issueId}")
	@Badge
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue finding badge", description = "Creates a finding badge for the given issue.")
	@Produces("image/svg+xml")
	public Response getIssueFindingBadge(
			@Parameter(description = "ID of the issue to create a finding badge for") @PathParam("issueId") String issueId)
			throws StorageException {
		// The resource is obtained through the ResourceContext so that its injected members are
		// populated.
		IssueFindingBadgeService resource = resourceContext.getResource(IssueFindingBadgeService.class);

		// An InternalServerErrorException from badge creation becomes a 200 response with a
		// plain-text "failure" body instead of an error status; any other exception propagates.
		try {
			return Response.ok(resource.getIssueFindingBadge(issueId)).build();
		} catch (InternalServerErrorException e) {
			return Response.ok("failure", MediaType.TEXT_PLAIN_TYPE).build();
		}

	}
}
