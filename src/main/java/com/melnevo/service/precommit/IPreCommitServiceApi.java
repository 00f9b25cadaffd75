/*
 * Declares the versioned pre-commit API: a trigger that takes a base commit and the uploaded file
 * changes, and a poll that returns the resulting finding delta. A client first posts its changes
 * and then polls until the findings are ready. Per the declared responses, the poll answers 404
 * while the analysis is still running. Both operations need only VIEW permission on the project.
 * LegacyPreCommitService wraps these same operations for older clients.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Versioned java API specification for the {@link PreCommitService} */
public interface IPreCommitServiceApi {

	/**
	 * Takes no parameters. The declared 404 reaches LegacyPreCommitService as a NotFoundException,
	 * which it turns into an empty response.
	 */
	@GET
	@Operation(
			summary = "Poll pre-commit results",
			description = "Returns added/removed/missed findings if the analysis is finished.",
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "Analysis is not finished yet"
					)
			},
			tags = {
					"Pre-Commit"
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	public FindingDelta pollPreCommitResults() throws StorageException;

	/**
	 * The path pattern .* lets the base commit contain slashes. Success is 202 with the pre-commit
	 * branch name as plain text. A 413 means a configured upload limit was violated.
	 */
	@POST
	@Path("{baseCommit : .*}")
	@Operation(
			summary = "Trigger pre-commit analysis",
			description = "Uploads new change data and analyzes them on a user-specific pre-commit branch." +
					"Service that takes a parent commit as target path for performing pre-commit analysis.",
			responses = {
					@ApiResponse(
							responseCode = "202",
							description = "Returns the name of the artificial pre-commit branch that can be used to " +
									"reference the changes.",
							content = @Content(mediaType = MediaType.TEXT_PLAIN, schema = @Schema(implementation = String.class))
					),
					@ApiResponse(
							responseCode = "413",
							description = "At least one of the configured limits has been violated."
					)
			},
			tags = {
					"Pre-Commit"
			}
	)
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	public Response processPreCommit(@PathParam("baseCommit") UnresolvedCommitDescriptor baseCommit,
			@RequestBody(description = "The content and paths of added, modified and removed files.", required = true) PreCommitUploadData content)
			throws StorageException;
}
