/*
 * Hidden legacy endpoint at p/{project}/finding-badge.svg that renders a finding delta badge. The
 * work is handed to FindingDeltaService, obtained through the JAX-RS ResourceContext. The time
 * range parameters, the basic findings filter settings and the numeric-delta-only flag from the
 * request are passed through unchanged.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.service.findings.FindingDeltaService;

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
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;

@Hidden
@Path("p/{project}/finding-badge.svg")
public class LegacyFindingBadgeService extends ApiBase {

	/**
	 * The container injects the ResourceContext used to obtain the delegate service per request.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@Badge
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get finding delta badge", description = "Creates a badge for the finding delta, i.e. for the count of newly added, unmodified, "
			+ "and deleted findings.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getFindingDeltaBadge(@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
									   @BeanParam BasicFindingsFilterSettings filterSettings, @Parameter(description = "Indicates whether the "
					+ "result should contain the actual delta findings.") @QueryParam("numeric-delta-only") boolean numericDeltaOnly)
			throws StorageException {
		// ResourceContext.getResource returns an instance with container injection applied, unlike
		// a plain constructor call.
		FindingDeltaService findingDeltaService = resourceContext.getResource(FindingDeltaService.class);
		return findingDeltaService.getFindingDeltaBadge(timeRangeParameters, filterSettings, numericDeltaOnly);
	}
}
