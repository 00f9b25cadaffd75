/*
 * Legacy route for the aggregated finding churn of an issue, which forwards to an
 * IssueFindingChurnService taken from the injected ResourceContext. Its only added behavior is
 * translating errors: a JAX-RS NotFoundException from the delegate is rethrown as
 * NoSuchIssueException. The message and the original cause are kept, and the operation documents
 * this case as a 404.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.issue.NoSuchIssueException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Web service for getting the aggregated finding churn of an issue.
 */
@Hidden
@Path("p/{project}/issue-finding-churn")
public class LegacyIssueFindingChurnService extends ApiBase {

	/** Injected by JAX-RS */
	@Context
	@SuppressWarnings("unused")
	private ResourceContext resourceContext;

	/** Returns the finding churn info for a given issue. */
	@GET
	@Operation(summary = "Get issue finding churn",
			description = "Determines an aggregated finding churn across all commits of the issue.",
			tags = {"Issues", "Findings"},
			responses = @ApiResponse(responseCode = "404", description = "Issue could not be found"))
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Path("{issueId}")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public FindingChurnList getIssueFindingChurn(
			@Parameter(description = "ID of the issue to determine the finding churn for")
			@PathParam("issueId") String issueId
	) throws NoSuchIssueException, StorageException {
		// The delegate is resolved through the resource context so that JAX-RS initializes it with
		// its injected state.
		IssueFindingChurnService resource = resourceContext.getResource(IssueFindingChurnService.class);
		try {
			// The issue id is passed through unchanged, and the delegate decides whether the issue
			// exists.
			FindingChurnList findingChurn = resource.getFindingChurn(issueId);
			return findingChurn;
		} catch (NotFoundException e) {
			// Only NotFoundException is translated; other exceptions from the delegate propagate
			// as they are.
			throw new NoSuchIssueException(e.getMessage(), e);
		}
	}
}
