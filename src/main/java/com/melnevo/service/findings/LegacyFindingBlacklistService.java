/*
 * Legacy blacklist routes that store nothing themselves: every read and write goes to
 * FindingsTolerateService or FindingsFalsePositiveService, which are fetched from the injected
 * ResourceContext on each call. Listing merges the results of both services, with tolerated
 * entries first. PUT and DELETE take a comma-separated id list in the path and split it. They then
 * send one request per id, each holding a single id. The target service depends on the blacklist
 * type: FALSE_POSITIVE goes to the false-positive service and every other type to the tolerate
 * service. DELETE first looks up each finding's stored info to learn that type.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for retrieving and updating blacklisted findings.
 */
@Hidden
@Path("p/{project}/finding-blacklist")
public class LegacyFindingBlacklistService extends FindingsBlacklistServiceBase {

	/** Injected by JAX-RS */
	@Context
	@SuppressWarnings("unused")
	private ResourceContext resourceContext;

	// -------------- routes ---------------

	/** Returns all blacklisted findings or only their ids (depending on the boolean flag). */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get blacklisted findings", description = "Returns all blacklisted findings for a given project.", tags = {"Findings"})
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response processGetAllQuery(
			@Parameter(description = "The parameter that determines if findings or only finding ids should be returned.") @QueryParam("detail") final boolean includeFindings,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") final UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Both delegates are resolved through the resource context so that JAX-RS initializes them
		// with their own injected fields.
		FindingsTolerateService tolerateService = resourceContext.getResource(FindingsTolerateService.class);
		FindingsFalsePositiveService falsePositiveService = resourceContext.getResource(FindingsFalsePositiveService.class);

		if (includeFindings) {
			List<FindingBlacklistInfo> blacklistedFindings = tolerateService.getToleratedFindings(commit);
			// The false-positive entries are appended to the list the tolerate service returned,
			// so tolerated findings come first in the response.
			blacklistedFindings.addAll(falsePositiveService.getFalsePositiveFindings(commit));

			// The merged list goes out as a FindingBlacklistInfo array in the entity.
			return Response.ok().entity(blacklistedFindings.toArray(new FindingBlacklistInfo[0])).build();
		}

		// Without detail only ids are returned, merged in the same order: tolerated ids, then
		// false-positive ids.
		List<String> blacklistedFindingIds = tolerateService.getToleratedFindingIds(commit);
		blacklistedFindingIds.addAll(falsePositiveService.getFalsePositiveFindingIds(commit));

		return Response.ok(blacklistedFindingIds.toArray(new String[0])).build();
	}

	/** Returns a blacklisted finding with given identifier. */
	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get blacklisted finding.", description = "Returns a blacklisted finding with given identifier.", tags = {"Findings"})
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public FindingBlacklistInfo processGetQuery(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") final String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") final UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The lookup for a single id, at the given commit, is done by the base class.
		return getBlacklistedFindingInfo(findingId, commit);
	}

	/** Adds the given finding ids to the findings blacklist. */
	@PUT
	@Path("{findingIds}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Add findings to blacklist.", description = "Adds findings specified in the path parameter to finding blacklist.", tags = {"Findings"}, responses = {@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch.")})
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public String processPutQuery(
			@Parameter(description = "Ids of the findings the information is requested for.") @PathParam("findingIds") final String findingIds,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") final UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) FindingBlacklistInfo findingBlacklistInfo) throws StorageException, BadRequestException, UnauthorizedException {

		// Example: the path value "/a1, b2 ,c3" becomes "a1, b2 ,c3" after stripping the leading
		// slash. Splitting on commas together with the whitespace around them gives
		// ["a1","b2","c3"]. Because String.split drops trailing empty strings, "a1," yields only
		// ["a1"].
		String[] splitFindingIds = StringUtils.stripPrefix(findingIds, "/").split("\\s*,\\s*");

		// Every id is added with the same blacklist info taken from the request body.
		delegatePutRequestToMigratedServices(commit, splitFindingIds, findingBlacklistInfo);

		// A constant text is returned only after all ids are processed; an exception for any id
		// ends the request, and the ids before it stay applied.
		return "success";
	}

	/** Removes the given finding ids from the findings blacklist. */
	@DELETE
	@Path("{findingIds}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Remove findings from blacklist.", description = "Removes findings specified in the path parameter from finding blacklist.", tags = {"Findings"}, responses = {@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch.")})
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public String processDeleteQuery(
			@Parameter(description = "Ids of the findings the information is requested for.") @PathParam("findingIds") final String findingIds,
			@Parameter(description = "The parameter used to set an explicit timestamp.") @QueryParam("t") final UnresolvedCommitDescriptor commit)
			throws StorageException, BadRequestException, UnauthorizedException {

		// The ids are split the same way as in PUT, so both routes accept identical id lists.
		String[] splitFindingIds = StringUtils.stripPrefix(findingIds, "/").split("\\s*,\\s*");

		// DELETE has no body, so the info needed for each id is looked up inside the delegation.
		delegateDeleteRequestToMigratedServices(commit, splitFindingIds);

		return "success";
	}

	/** Creates requests for the migrated services out of the put request. */
	private void delegatePutRequestToMigratedServices(UnresolvedCommitDescriptor commit, String[] findingIds, FindingBlacklistInfo blacklistInfo)
			throws StorageException, UnauthorizedException, BadRequestException {
		// Ids are handled in path order, one delegate call each.
		for (String findingId : findingIds) {
			delegateRequestToMigratedServices(commit, findingId, EFindingBlacklistOperation.ADD, blacklistInfo);
		}
	}

	/** Creates requests for the migrated services out of the delete request. */
	private void delegateDeleteRequestToMigratedServices(UnresolvedCommitDescriptor commit, String[] findingIds)
			throws StorageException, UnauthorizedException, BadRequestException {
		// Each id is processed separately, and a failure stops the loop after the earlier ids are
		// already removed.
		for (String findingId : findingIds) {
			// The stored info is read first so that REMOVE reaches the service matching the
			// finding's current blacklist type.
			FindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
			delegateRequestToMigratedServices(commit, findingId, EFindingBlacklistOperation.REMOVE, blacklistInfo);
		}
	}

	/** Delegates one part of a request to the tolerate or false positive service. */
	private void delegateRequestToMigratedServices(
			UnresolvedCommitDescriptor commit,
			String findingId,
			EFindingBlacklistOperation blacklistOperation,
			FindingBlacklistInfo blacklistInfo)
			throws StorageException, UnauthorizedException, BadRequestException {
		// The delegates are fetched again for every single id, not shared across the loop.
		FindingsTolerateService tolerateService = resourceContext.getResource(FindingsTolerateService.class);
		FindingsFalsePositiveService falsePositiveService = resourceContext.getResource(FindingsFalsePositiveService.class);

		// The request body is built from the result of ensureBlacklistTypeSet, while the routing
		// check below reads the type of the unprocessed blacklistInfo.
		FindingBlacklistInfo sanitizedBlacklistInfo = FindingBlacklistInfo.ensureBlacklistTypeSet(blacklistInfo);

		// Each delegated request carries exactly one finding id, wrapped in a singleton list.
		FindingBlacklistRequestBody requestBody = new FindingBlacklistRequestBody(sanitizedBlacklistInfo, Collections.singletonList(findingId));

		// Only FALSE_POSITIVE is routed to the false-positive service; any other type, including a
		// null type, goes to the tolerate service.
		if (blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			falsePositiveService.markFindingsFalsePositive(commit, blacklistOperation, requestBody);
		} else {
			tolerateService.markFindingsTolerated(commit, blacklistOperation, requestBody);
		}
	}
}
