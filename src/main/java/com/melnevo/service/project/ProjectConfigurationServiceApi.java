/*
 * Declares the REST contract for reading and editing a project's configuration. The GET needs view
 * permission on the project and the PUT needs edit permission. The PUT takes the configuration as
 * its request body and two boolean query flags, and documents a 400 response whose body is the
 * service's validation error entity. The implementing class supplies the path prefix under which
 * both operations are served.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Because the query flags are primitive booleans, an absent parameter is false. By default the
 * alias is therefore resolved, validation runs, and no re-analysis is started, so the edit only
 * reports that one would be needed.
 */
public interface ProjectConfigurationServiceApi {

	/** Returns the configuration of the project */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project configuration", description = "Returns the configuration used for creation of the project in the path parameter.", tags = "Project")
	ProjectConfiguration getProjectConfiguration(@PathParam("project") String projectOrAlias,
			@Parameter(description = "Allows to skip resolution of project alias in case project id is directly provided") @QueryParam("skip-alias-resolution") boolean skipAliasResolution)
			throws StorageException;

	/** PUT method that edits a Melnevo project */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit project", description = "Edits project based on provided project configuration.", responses = @ApiResponse(responseCode = "400", description = "Project validation error occurred.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))), tags = "Project")
	boolean editProject(@RequestBody ProjectConfiguration projectConfiguration,
			@Parameter(description = "Parameter for controlling whether to perform a re-analyze of the project if required when changing the project configuration. Certain connector parameter  changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis.") @QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
			@Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException, BadRequestException;

}
