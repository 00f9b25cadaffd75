/*
 * Declares the REST contract for listing, reading, updating, creating and deleting projects,
 * together with the small result object that an update returns. Each method states its access rule
 * through an annotation. Listing needs no permission but only returns visible projects; reading
 * needs project view, updating needs project edit, and deletion needs project delete. Creation
 * needs the global create-projects permission. Project-scoped methods take the id from the
 * {project} path segment. The boolean query flags are primitives, so any flag left out of the
 * request arrives as false.
 */
package org.solmerio.engine.service.admin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Listing projects and listing aliases share the same two filters, so passing the same flags to
 * both gives matching sets. With the flags left out, projects being deleted or reanalysed are
 * excluded. An update returns a ProjectUpdateResult, while creation returns a Response so that the
 * documented 201 status can be set. Creation and deletion are also marked as critical events.
 * Deletion accepts and produces any content type through its wildcard Consumes and Produces.
 */
public interface ProjectServiceApi {

	/** Returns a list of all projects. */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get projects", tags = "Project", description = "Returns a list of all projects.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	List<ProjectInfo> getAllProjects(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeProjectsThatAreCurrentlyDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean shouldIncludeReanalyzingProjects)
			throws StorageException;

	/**
	 * Returns a list of all aliases of existing projects.
	 */
	@GET
	@Path("aliases")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project aliases", tags = "Project", description = "Returns a list of all project aliases.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	String[] getAllProjectAliases(
			@QueryParam("include-deleting") @Parameter(description = "Whether to include projects marked as deleted or not.") boolean includeProjectsThatAreCurrentlyDeleting,
			@QueryParam("include-reanalyzing") @Parameter(description = "Whether to include reanalyzing projects or not.") boolean shouldIncludeReanalyzingProjects)
			throws StorageException;

	/** Returns details on a project. */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", tags = "Project", description = "Returns details on a project.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	ProjectInfo getProject(@PathParam("project") String projectId) throws StorageException;

	/**
	 * Updates an existing project. Returns a response indicating if a re-analysis is necessary and a message.
	 *
	 * @param projectInfo
	 *            The new project information.
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Update project", tags = "Project", description = "Updates an existing project.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid alias supplied or resource ID does not match supplied ProjectInfo") })
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	ProjectUpdateResult editProject(@PathParam("project") String projectId, @RequestBody ProjectInfo projectInfo)
			throws StorageException;

	/**
	 * Creates a project based on provided {@link ProjectConfiguration}.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@MelnevoServiceCriticalEvent("Project creation event")
	@Operation(summary = "Create project", description = "Creates project based on provided project configuration.", tags = "Project", responses = {
			@ApiResponse(responseCode = "201", description = "Project created based on provided configuration."),
			@ApiResponse(responseCode = "400", description = "Project validation error occurred.") })
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	Response createProject(
			@RequestBody ProjectConfiguration projectConfiguration,
			@Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") String copyDataFromProjectId,
			@Parameter(description = "Indicates whether to skip validation of the project. "
					+ "Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean ignoreNewProjectValidationError)
			throws StorageException, BadRequestException, UnauthorizedException;

	/** Deletes a project. */
	@DELETE
	@Path("{project}")
	@Operation(summary = "Delete project", tags = "Project", description = "Deletes a project.")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@MelnevoServiceCriticalEvent("Project deletion event")
	@Consumes("*/*")
	@Produces("*/*")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	void deleteProject(@PathParam("project") String projectId,
			@Parameter(description = "Whether to force project deletion regardless of current deletion or re-analysis state.") @QueryParam("force-delete") boolean forceDelete,
			@Parameter(description = "Whether all current role assignments should be deleted. "
					+ "Otherwise these can be reimported if a project with the same id or alias is created.") @QueryParam("delete-all-assignments") boolean deleteAllAssignments,
			@Parameter(description = "Whether dashboards that only refer to the project to delete or/and non-existing projects should be deleted.") @QueryParam("delete-all-dashboards") boolean deleteAllDashboardsForProject)
			throws StorageException, UnauthorizedException;

	/** Response object for project updates. */
	@ExportToTypeScript
	class ProjectUpdateResult {

		/**
		 * Serialized to the client under this exact JSON name. The value is set only by the
		 * constructor and has no getter, which is why the unused warning is suppressed.
		 */
		@SuppressWarnings("unused")
		@JsonProperty("reAnalysisIsRequired")
		private final boolean reAnalysisIsRequired;

		/**
		 * Text returned with the update outcome, serialized as the message property. Like the flag
		 * above, it has no getter and is reached only through the JSON annotation.
		 */
		@SuppressWarnings("unused")
		@JsonProperty("message")
		private final String message;

		/**
		 * Takes the message first and the re-analysis flag second, the reverse of the field
		 * declaration order. Because the types differ, a swapped call fails to compile instead of
		 * mixing the values up. For example, new ProjectUpdateResult("Alias changed", true)
		 * carries reAnalysisIsRequired true and message "Alias changed".
		 */
		public ProjectUpdateResult(String message, boolean reAnalysisIsRequired) {
			// Both fields are final, so a result is fixed once it is built and can be handed to
			// the serializer as is.
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			this.message = message;
		}
	}
}
