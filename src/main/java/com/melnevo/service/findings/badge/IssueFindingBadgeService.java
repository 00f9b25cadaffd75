/*
 * Public REST endpoint that returns an SVG finding badge for one issue, guarded by the project
 * VIEW permission. The issue's finding churn comes from the inherited getFindingChurn. Its added,
 * in-changed-code and removed findings are turned into a FindingDelta without summary.
 * FindingBadgeCreator then renders that delta, and the SVG text is returned as bytes.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.service.findings.FindingChurnByIssueServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/projects/{project}/issues/{issueId}/findings-badge")
public class IssueFindingBadgeService extends FindingChurnByIssueServiceBase {

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Badge
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue finding badge", description = "Creates a finding badge for the given issue.", tags = {
			"Issues",
			"Findings",
			"Badge" }, responses = {
					@ApiResponse(responseCode = "404", description = "Issue with provided ID could not be found.", content = {
							@Content(mediaType = "image/svg+xml", schema = @Schema(description = "Error badge with message.", implementation = String.class)) }) })
	@Produces("image/svg+xml")
	public byte[] getIssueFindingBadge(
			@Parameter(description = "ID of the issue to create a finding badge for") @PathParam("issueId") String issueId)
			throws StorageException {
		// The documented 404 response carries an SVG error badge with a message rather than an
		// empty body.
		FindingChurnList findingChurn = getFindingChurn(issueId);
		return createBadge(findingChurn);
	}

	/**
	 * Passing true for showZeroFindings means the gray template is never chosen here: all three
	 * segments are always drawn, with 0 shown for empty counts.
	 */
	private static byte[] createBadge(FindingChurnList issueFindingChurn) {
		FindingDelta delta = FindingDelta.createWithoutSummary(issueFindingChurn.getAddedFindings(),
				issueFindingChurn.getFindingsInChangedCode(), issueFindingChurn.getRemovedFindings());
		return StringUtils.stringToBytes(new FindingBadgeCreator(delta, true).createBadge());
	}
}
