/*
 * Exposes a GET endpoint that returns the finding churn aggregated over all commits linked to one
 * issue of a project. The issue id comes from the request path, and callers need VIEW permission
 * on the project. The work is delegated to the inherited getFindingChurn method, and the operation
 * documents a 404 response when the issue cannot be found.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.FindingChurnList;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service to determine the finding churn over all commits associated with an issue.
 */
@Path("api/projects/{project}/issues/{issueId}/finding-churn")
public class IssueFindingChurnService extends FindingChurnByIssueServiceBase {

	/** Determines an aggregated finding churn across all commits of the issue. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Get issue finding churn",
			description = "Determines an aggregated finding churn across all commits of the issue.",
			responses = {
					@ApiResponse(responseCode = "404", description = "Issue could not be found")
			},
			tags = {"Issues", "Findings"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingChurnList getIssueFindingChurn(
			@Parameter(description = "ID of the issue to determine the finding churn for")
			@PathParam("issueId")
			String issueId
	) throws StorageException {
		// Only the issue id from the path is passed on; the lookup and the aggregation are left to
		// the base class.
		return getFindingChurn(issueId);
	}
}
