/*
 * Exposes a REST resource under api/projects/{project}/findings/false-positive that binds every
 * blacklist operation of the base class to the FALSE_POSITIVE type. Three GET methods return all
 * false positive infos, only their ids, or one finding's info. PUT marks or unmarks findings: it
 * needs only VIEW permission at the annotation, while the base class adds the RED/YELLOW edit
 * checks and rejects entries of other blacklist types with 400. The optional "t" query parameter
 * selects the commit, given as a timestamp with an optional branch prefix.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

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
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** REST endpoint for retrieval and marking of false positive findings */
@Path("api/projects/{project}/findings/false-positive")
public class FindingsFalsePositiveService extends FindingsBlacklistServiceBase {

	/** Returns all false positive findings for a given commit. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get false positive findings", description = "Returns all false positive findings for a given project.", tags = "Findings")
	public List<FindingBlacklistInfo> getFalsePositiveFindings(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The type is fixed, so entries of other blacklist types at the same commit are never
		// returned.
		return getBlacklistedFindings(commit, EFindingBlacklistType.FALSE_POSITIVE);
	}

	/** Returns the ids of all false positive findings for a given commit. */
	@GET
	@Path("ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get identifiers of false positive findings", description = "Returns identifiers of all false positive findings for a given project.", tags = "Findings")
	public List<String> getFalsePositiveFindingIds(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Returns only ids; the result is empty when no false positive exists at the commit.
		return getBlacklistedFindingIds(commit, EFindingBlacklistType.FALSE_POSITIVE);
	}

	/** Returns the blacklisted finding with specified id or <code>null</code> if the finding is not found */
	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tolerated or false positive finding.", description = "Returns a false positive finding with given identifier.", tags = "Findings")
	public UserResolvedFindingBlacklistInfo getFalsePositiveFindingInfo(
			@Parameter(description = FINDING_PARAMETER_DESCRIPTION) @PathParam("finding") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws BadRequestException, StorageException {
		// The base lookup returns any blacklist type, so the type is filtered here.
		UserResolvedFindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
		// A finding blacklisted under another type is answered with null, exactly like a finding
		// that is not blacklisted, so this endpoint never reveals entries of other types.
		if (blacklistInfo == null || blacklistInfo.getType() != EFindingBlacklistType.FALSE_POSITIVE) {
			return null;
		}
		return blacklistInfo;
	}

	/** Marks/unmarks the given findings as false positive at the given time. */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Mark/unmark false positive findings.", description = "Marks/unmarks the given findings as false positive.", responses = {
			@ApiResponse(responseCode = "400", description = UNKNOWN_BRANCH_ERROR_DESCRIPTION),
			@ApiResponse(responseCode = "400", description = "Requested finding does not belong to false positive findings.") }, tags = "Findings")
	public void markFindingsFalsePositive(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = OPERATION_PARAMETER_DESCRIPTION, required = true) @QueryParam(OPERATION_PARAMETER_NAME) EFindingBlacklistOperation operation,
			@RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody)
			throws StorageException, BadRequestException, UnauthorizedException {
		// With operation ADD, the request body's info must be FALSE_POSITIVE. Any other operation
		// removes the listed ids, skipping those that are not blacklisted and failing with 400 on
		// any id blacklisted as another type.
		performBlacklistingOperation(commit, operation, findingBlacklistRequestBody,
				EFindingBlacklistType.FALSE_POSITIVE);
	}

}
