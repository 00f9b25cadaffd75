/*
 * Adapts the pre-commit operations for older clients under the project path. Each call is
 * forwarded to a container-provided PreCommitService, and conventions are converted in both
 * directions. Uploads arrive as raw bytes and are parsed here into PreCommitUploadData before
 * forwarding. A 202 Accepted reply becomes 200 OK. An unfinished analysis, which the service
 * reports as NotFoundException, becomes an empty result.
 */
package com.melnevo.service.precommit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Legacy alternative for the /api/pre-commit service.
 */
@Path("p/{project}/pre-commit")
public class LegacyPreCommitService extends ApiBase {

	/** Shared resource context. */
	@Context
	private ResourceContext resourceContext;

	@GET
	@Operation(
			summary = "Get pre-commit results",
			description = "Returns a added/removed/missed findings if the analysis is finished.",
			responses = {
					@ApiResponse(
							responseCode = "204",
							description = "Analysis is not finished yet"
					)
			},
			tags = {
					"Pre-Commit"
			}
	)
	@Produces({
			MediaType.APPLICATION_XML,
			MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDelta pollPreCommitResults() throws StorageException {

		// Only NotFoundException is caught; any other failure from the delegate propagates.
		// Returning null makes JAX-RS send 204 No Content.
		try {
			return resourceContext.getResource(PreCommitService.class).pollPreCommitResults();
		} catch (NotFoundException e) {
			// Retain the legacy behavior where this simply returned 204 no-content if the analysis was not done yet.
			return null;
		}
	}

	@GET
	@Path("{baseCommit : .*}")
	@Operation(
			summary = "Get pre-commit results",
			description = "Returns a added/removed/missed findings if the analysis is finished.",
			responses = {
					@ApiResponse(
							responseCode = "204",
							description = "Analysis is not finished yet"
					)
			},
			tags = {
					"Pre-Commit"
			}
	)
	@Produces({
			MediaType.APPLICATION_XML,
			MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDelta pollPreCommitResultsWithIgnoreCommit() throws StorageException {
		// The trailing baseCommit path segment is matched but ignored, so polling with or without
		// it gives the same result.
		return pollPreCommitResults();
	}

	/**
	 * Consumes any media type because the body is taken as raw bytes and read as JSON by
	 * parseUploadData, whatever content type is declared.
	 */
	@PUT
	@Path("{baseCommit : .*}")
	@Operation(
			summary = "Get pre-commit results",
			description = "Uploads new change data and analyzes them on a user-specific pre-commit branch." +
					"Service that takes a parent commit as target path for performing pre-commit analysis.",
			responses = {
					@ApiResponse(
							responseCode = "413",
							description = "At least one of the configured limits has been violated."
					)
			},
			tags = {
					"Pre-Commit"
			}
	)
	@Produces({
			MediaType.TEXT_PLAIN,
			MediaType.APPLICATION_JSON
	})
	@Consumes(value = {
			MediaType.WILDCARD
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response processPreCommit(@PathParam("baseCommit") UnresolvedCommitDescriptor unresolvedBaseCommit,
			@RequestBody(required = true) byte[] content) throws StorageException {
		// Parsing happens before delegation, so malformed or incomplete bodies fail with 400
		// without reaching the analysis service.
		PreCommitUploadData uploadData = parseUploadData(content);

		Response response =
				resourceContext.getResource(PreCommitService.class).processPreCommit(unresolvedBaseCommit, uploadData);

		// Only 202 is rewritten; fromResponse keeps the entity (the branch name) and the headers.
		// Other statuses, such as 413 for limit violations, pass through unchanged.
		if (response.getStatus() == Status.ACCEPTED.getStatusCode()) {
			// For the legacy API the status code remains OK instead of ACCEPTED.
			return Response.fromResponse(response).status(Status.OK).build();
		}
		return response;
	}

	/**
	 * Converts the body to a string and deserializes it as JSON. It answers 400 Bad Request when
	 * deserialization fails or when isValid reports unset fields.
	 */
	private static PreCommitUploadData parseUploadData(byte[] content) {
		try {
			String json = StringUtils.bytesToString(content);

			PreCommitUploadData data =
					JsonUtils.deserializeFromJsonWithNullCheck(json, PreCommitUploadData.class);
			if (!data.isValid()) {
				throw new BadRequestException("Upload could not successfully be validated. Are all fields of "
						+ PreCommitUploadData.class.getSimpleName() + " set?");
			}
			return data;
		} catch (SolmeRioException e) {
			// The BadRequestException thrown above is a JAX-RS exception, not a SolmeRioException,
			// so it is not rewrapped here. Only parse failures get this message, with the cause
			// attached.
			throw new BadRequestException(
					"Could not parse request content. Must be of type " + PreCommitUploadData.class.getSimpleName(), e);
		}
	}
}
