/*
 * Provides hidden endpoints under create-project that read a project configuration and create or
 * update one, delegating to resource classes obtained from the injected resource context. The GET
 * method requires project view permission and passes the project name or alias and the alias-skip
 * flag to ProjectConfigurationService. The PUT method declares no framework permission and checks
 * rights itself. It looks up the configuration id in the global project index and demands the
 * create-projects permission when no project has that id, or project edit permission otherwise. It
 * then edits the configuration or creates a project and wraps the outcome in a
 * ProjectUpdateResult.
 */
package com.melnevo.service.project;

import com.melnevo.service.admin.ProjectService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.BadRequestException;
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

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Legacy REST service for creating and editing project configurations.
 */
@Hidden
@Path("create-project")
public class LegacyProjectCreationService extends ApiBase {

	/** The resource context. */
	@Context
    private ResourceContext resourceContext;

	/**
	 * Fetches the project configuration for the given project.
	 */
	@GET
    @Path("{project}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
    public ProjectConfiguration getProjectConfiguration(@PathParam("project") String projectOrAlias,
            @Parameter(description = "Allows to skip resolution of project alias in case project id is directly provided") @QueryParam("skip-alias-resolution") boolean skipAliasResolution)
            throws StorageException {
        // Lookup and alias handling live entirely in ProjectConfigurationService; when
        // skip-alias-resolution is true the path value is treated as a project id directly.
        ProjectConfigurationService resource = resourceContext.getResource(ProjectConfigurationService.class);
        return resource.getProjectConfiguration(projectOrAlias, skipAliasResolution);
    }

	/**
	 * Creates or updates the given project configuration.
	 */
	@PUT
	@RequiresNoPermission(description = "Have to check permissions manually because they depend on whether this is a request for project create or edit.")
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
    public Response createOrEditProject(@RequestBody ProjectConfiguration projectConfiguration,
            @Parameter(description = "Parameter for controlling whether to perform a re-analyze of the project if required (see also {@link #projectReAnalysisRequired(ProjectConfiguration)}) when changing the project configuration. Certain connector parameter  changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis.") @QueryParam("reanalyze-if-required") boolean reanalyzeIfRequired,
            @Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project. The value is the project id.") @QueryParam("copy-data-from-project") String projectToCopyDataFrom,
            @Parameter(description = "Indicates whether to skip validation of the project. Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation,
            @Parameter(description = "Parameter for indicating that a PUT request should only update the project configuration as opposed to creating a new project.") @QueryParam("only-config-update") boolean onlyConfigUpdate)
            throws UnauthorizedException, BadRequestException, StorageException {
        // The index is opened before any permission check because whether the id already exists
        // decides which permission applies.
        ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
        String projectId = projectConfiguration.getId();

        // because this request is used for both creating a project and
        // editing the config, we need to do special permissions checking
        if (projectIndex.getProjectWithoutAliasResolution(projectId) == null) {
            // Unknown id: the request counts as a creation, so the global create-projects
            // permission is checked.
            getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		} else {
            // Existing id: checked as an edit of that project; because the lookup skips alias
            // resolution, an id that only matches some project's alias takes the creation branch
            // instead.
            getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		}

        ProjectConfigurationService projectConfigurationService = resourceContext
                .getResource(ProjectConfigurationService.class);
        ProjectService projectService = resourceContext.getResource(ProjectService.class);
        try {
            Response response;
            // Which operation runs depends only on the only-config-update flag, not on which
            // permission branch was taken above.
            if (onlyConfigUpdate) {
                // The edit receives the reanalyze and skip-validation flags, and its return value
                // becomes the second field of the result; copy-data-from-project plays no part on
                // this path.
                response = Response.ok().entity(new ProjectServiceApi.ProjectUpdateResult("success", projectConfigurationService
                        .editProject(projectConfiguration, reanalyzeIfRequired, skipProjectValidation))).build();
            } else {
                // Creation uses the copy-from project id and the skip-validation flag;
                // reanalyze-if-required is ignored here.
                projectService.createProject(projectConfiguration, projectToCopyDataFrom, skipProjectValidation);
                // A creation that returns normally always reports true with the message success.
                response = Response.ok().entity(new ProjectServiceApi.ProjectUpdateResult("success", true)).build();
            }
            return response;
        } catch (BadRequestException e) {
            // A BadRequestException that carries a response becomes a 200 OK whose
            // ProjectUpdateResult holds the response entity, cast to String, as message and false
            // as result.
            if (e.getResponse() != null) {
                return Response.ok().entity(new ProjectServiceApi.ProjectUpdateResult((String) e.getResponse().getEntity(), false))
                        .build();
            }
            // Without an attached response the exception is rethrown to the framework unchanged.
            throw e;
        }
    }

}
