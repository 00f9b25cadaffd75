/*
 * Keeps an older badge URL, p/{project}/tga-badge.svg, working by forwarding every call to
 * TgaBadgeService. The issue ID is read from the query parameter "issueId" here, while the newer
 * endpoint uses "issue-id". All other parameters are forwarded unchanged, so the output matches
 * the GET badge endpoint of the newer service.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * Hidden excludes this endpoint from the generated OpenAPI documentation while it stays reachable.
 */
@Hidden
@Path("p/{project}/tga-badge.svg")
public class LegacyTgaBadgeService {

	/**
	 * Injected by JAX-RS and used to obtain the delegate as a container-managed resource, so its
	 * own injections are initialised.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@Badge
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getTestGapBadge(
			@Parameter(description = "Issue ID to create the test badge for") @QueryParam("issueId") String issueId,
			@Parameter(description = "Allows to specify badge format") @QueryParam("format") String format,
			@BeanParam CoverageSourceQueryParameters coverageParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		// A resource instance from the context is needed because the delegate relies on injected
		// state that a plain constructor call would not provide.
		TgaBadgeService tgaBadgeService = resourceContext.getResource(TgaBadgeService.class);

		// Arguments are passed in the delegate's parameter order, which matches this method's
		// order one for one.
		return tgaBadgeService.getTestGapBadge(issueId, format, coverageParameters, issueTgaParameters,
				timeIntervalBasedParameters,tgaRequestParameters);
	}
}
