/*
 * Exposes a project's tolerated findings over REST: listing them with details or only their ids,
 * reading one, and marking or unmarking a set of them. Every method delegates to the blacklist
 * base class with the type fixed to TOLERATED. This class therefore adds only the endpoints, their
 * permissions and their OpenAPI descriptions. The optional "t" query parameter selects the commit
 * each call reads or writes at.
 */
package com.melnevo.service.findings;


import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** REST endpoint for retrieval and marking of tolerated findings */
@Path("api/projects/{project}/findings/tolerated")
public class FindingsTolerateService extends FindingsBlacklistServiceBase {

	/** Returns all tolerated findings for a given commit. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tolerated findings", description = "Returns all tolerated findings for a given project.", tags = "Findings")
	public List<FindingBlacklistInfo> getToleratedFindings(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The base class is asked for TOLERATED entries only, so findings blacklisted with another
		// type do not appear.
		return getBlacklistedFindings(commit, EFindingBlacklistType.TOLERATED);
	}

	/** Returns the ids of all tolerated findings for a given commit. */
	@GET
	@Path("ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get identifiers of tolerated findings", description = "Returns identifiers of all tolerated findings for a given project.", tags = "Findings")
	public List<String> getToleratedFindingIds(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Same type filter as the full list above, but only the ids are returned.
		return getBlacklistedFindingIds(commit, EFindingBlacklistType.TOLERATED);
	}

	/** Returns the blacklisted finding with specified id or <code>null</code> if the finding is not found */
	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tolerated finding.", description = "Returns a tolerated finding with given identifier.", tags = "Findings")
	public UserResolvedFindingBlacklistInfo getToleratedFindingInfo(
			@Parameter(description = FINDING_PARAMETER_DESCRIPTION) @PathParam("finding") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws BadRequestException, StorageException {
		// This lookup is not limited by type, so the check below does the filtering.
		UserResolvedFindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
		// A finding blacklisted with another type is answered like an unknown one, with null, so
		// this endpoint never reveals entries of other types.
		if (blacklistInfo == null || blacklistInfo.getType() != EFindingBlacklistType.TOLERATED) {
			return null;
		}
		return blacklistInfo;
	}

	/** Marks/unmarks the given findings as tolerated at the given time. */
	@PUT
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Mark/unmark tolerated findings.", description = "Marks/unmarks the given findings as tolerated.", responses = {
			@ApiResponse(responseCode = "400", description = UNKNOWN_BRANCH_ERROR_DESCRIPTION),
			@ApiResponse(responseCode = "400", description = "Requested finding does not belong to tolerated findings.") }, tags = "Findings")
	public void markFindingsTolerated(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = OPERATION_PARAMETER_DESCRIPTION, required = true) @QueryParam(OPERATION_PARAMETER_NAME) EFindingBlacklistOperation operation,
			@RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody)
			throws StorageException, BadRequestException, UnauthorizedException {
		// The required operation parameter decides whether the findings in the request body are
		// marked or unmarked, while the type passed here fixes which blacklist is changed.
		performBlacklistingOperation(commit, operation, findingBlacklistRequestBody,
				EFindingBlacklistType.TOLERATED);
	}

}
