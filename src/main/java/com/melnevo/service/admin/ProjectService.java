package com.melnevo.service.admin;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.service.project.ProjectServiceUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.CopyProjectDataTrigger;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.PermissionModifier;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * @implNote The REST interface of this service has to work on the IDs of the projects as first parameter and not the
 *           aliases. Thus this class only resolves aliases when doing an operation that is performed on the project
 *           configuration since this will be used from the result of the call e.g. to
 *           {@link ProjectServiceApi#getAllProjects(boolean, boolean)}, where all aliases appear.
 */
@Path("api/projects")
public class ProjectService extends ApiBase implements ProjectServiceApi {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		PermissionLookup<EProjectPermission> permissionLookup = getPermissions().getProjectPermissionLookup();

		List<ProjectInfo> result = new ArrayList<>();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			Set<EProjectPermission> permissions = permissionLookup.getPermissions(projectInfo.getId());
			Set<EProjectPermission> aliasPermissions = permissionLookup.getPermissions(projectInfo.getAlias());

			// Deleting or reanalyzing projects are filtered out before the view check, but only
			// when the caller did not ask for them.
			if ((!includeDeleting && projectInfo.isDeleting()) || (!includeReanalyzing && projectInfo.isReanalyzing())) {
				continue;
			}

			// A VIEW permission granted on either the id or the alias makes the project visible.
			if (permissions.contains(EProjectPermission.VIEW) || aliasPermissions.contains(EProjectPermission.VIEW)) {
				result.add(projectInfo);
			}
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getAllProjectAliases(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		return CollectionUtils.toArray(getPermissions().getVisibleProjects(true, includeDeleting, includeReanalyzing),
				String.class);
	}

	/** {@inheritDoc} */
	@Override
	public ProjectInfo getProject(String projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ProjectInfo projectInfoForId = projectIndex.getProjectWithoutAliasResolution(projectId);
		ProjectInfo projectInfoForAlias = projectIndex.resolveProject(projectId);

		// Only an id is accepted here. A string that matches nothing but an alias is rejected,
		// while one that matches neither an id nor an alias returns null.
		if (projectInfoForAlias != null && projectInfoForId == null) {
			throw new BadRequestException(createErrorMessageForServiceCallUsingProjectAlias(projectId));
		}

		return projectInfoForId;
	}

	/** {@inheritDoc} */
	@Override
	public void deleteProject(String projectId, boolean forceDelete, boolean deleteAllAssignments,
			boolean deleteAllDashboards) throws StorageException, UnauthorizedException {

		ProjectInfo projectToDelete = getProject(projectId);
		if (projectToDelete == null) {
			throw new NotFoundException("Project " + projectId + " does not exist!");
		}

		// A project that is already being deleted or reanalyzed is refused unless forceDelete is
		// set.
		if (projectToDelete.isDeletingOrReanalyzing() && !forceDelete) {
			throw new NotFoundException("Cannot delete project " + projectId + " which is being deleted/reanalyzed!");
		}

		if (deleteAllAssignments) {
			// delete all assignments
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			permissionModifier.removeAllProjectRoleAssignments(projectToDelete);
		}

		if (deleteAllDashboards) {
			deleteProjectDashboards(projectToDelete);
		}

		// The deleting flag is stored in the project index before the deletion job is queued. This
		// lets listings without includeDeleting hide the project at once.
		projectToDelete.setDeleting(true);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		projectIndex.setProject(projectToDelete);

		// The scheduling filter may hold a paused project, so it is resumed before the deletion
		// job is scheduled for it.
		ProjectSchedulingFilter.resumeProjectIfPaused(projectId, getServiceInfo().getGlobalStorageSystem());

		JobDescriptor deletionJob = new JobDescriptor(projectId, DeleteProjectTrigger.class, null,
				"Deletion of project + " + projectId + " by user.");
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), deletionJob);
	}

	/**
	 * Removes all the dashboards tied to the given project from the dashboard indexes, only leaving the dashboards
	 * referenced, other than the project itself, as well as only the mappings to those dashboards.
	 */
	private void deleteProjectDashboards(ProjectInfo projectToDelete) throws StorageException {

		ProjectDashboardsMappingIndex dashboardsMappingIndex = openGlobalIndex(ProjectDashboardsMappingIndex.class,
				null);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		PairList<String, DashboardDescriptor> allDashboards = dashboardIndex.getAllDashboards();
		Set<String> projectIdOrAlias = new HashSet<>();

		// The alias counts only while no project has it as its real id. Otherwise a dashboard
		// naming it refers to that other project.
		if (projectToDelete.getAlias() != null
				&& projectIndex.getProjectWithoutAliasResolution(projectToDelete.getAlias()) == null) {
			projectIdOrAlias.add(projectToDelete.getAlias());
		}

		// The id counts as this project's own reference only if resolving it as an alias gives the
		// id back. If another project uses this id as its alias, dashboards naming it refer to
		// that other project and must not be deleted with this one.
		if (projectIndex.resolveAlias(projectToDelete.getId()).equals(projectToDelete.getId())) {
			projectIdOrAlias.add(projectToDelete.getId());
		}

		for (Pair<String, DashboardDescriptor> dashboardNameAndDescriptor : allDashboards) {

			List<String> projectsReferencedInDashboard = new ArrayList<>(
					DashboardUtils.extractProjectNamesFromDashboard(dashboardNameAndDescriptor.getSecond().descriptorJSON));

			if (isDashboardToDelete(projectsReferencedInDashboard, projectIdOrAlias)) {
				DashboardUtils.removeDashboardFromIndexes(dashboardNameAndDescriptor.getFirst(), dashboardIndex,
						dashboardsMappingIndex);
			}
		}
	}

	/**
	 * Returns true only if the dashboard contains no references to projects other than the given projectIdOrAlias.
	 */
	private static boolean isDashboardToDelete(List<String> projectsReferencedInDashboard, Set<String> projectIdOrAlias) {
		Set<String> otherProjectsReferencedByDashboard = CollectionUtils.differenceSet(projectsReferencedInDashboard,
				projectIdOrAlias);

		// A dashboard with no project references is never deleted. For example, references ["a",
		// "b"] with {"a"} leave {"b"}, so the dashboard is kept. References ["a", "a"] leave
		// nothing, so it is deleted.
		return !projectsReferencedInDashboard.isEmpty() && otherProjectsReferencedByDashboard.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public ProjectUpdateResult editProject(String projectId, ProjectInfo newProjectInfo) throws StorageException {

		ProjectInfo oldProjectInfo = getProject(projectId);
		if (oldProjectInfo == null) {
			throw new NotFoundException("Project " + projectId + " does not exist!");
		}

		// The first check compares the path id with the body id. The second compares the stored
		// project's id with the body id.
		if (!projectId.equals(newProjectInfo.getId())) {
			throw new BadRequestException("May not put with different id.");
		} else if (!oldProjectInfo.getId().equals(newProjectInfo.getId())) {
			throw new BadRequestException("This may not change the project's id.");
		}

		// Update alias in project index first and then update the configuration.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		String newAlias = newProjectInfo.getAlias();
		// An empty alias is stored as null, so a stored alias is either null or has passed
		// checkValidAlias.
		if (StringUtils.isEmpty(newAlias)) {
			newProjectInfo.setAlias(null);
		} else {
			checkValidAlias(projectIndex, projectId, newAlias);
		}

		// The creation timestamp always comes from the stored record, so a value sent by the
		// client is ignored.
		newProjectInfo.setCreationTimestamp(oldProjectInfo.getCreationTimestamp());
		projectIndex.setProject(newProjectInfo);

		// Only the name and the alias are copied into the project configuration.
		updateProjectConfiguration(newProjectInfo);

		return new ProjectServiceApi.ProjectUpdateResult("success", true);
	}

	/** Does validation by default. */
	@Override
	public Response createProject(ProjectConfiguration projectConfiguration, String projectToCopyDataFrom,
			boolean skipProjectValidation) throws StorageException, BadRequestException, UnauthorizedException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		// Identifiers are validated before the project creator is built, even when
		// skipProjectValidation is set.
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);

		ProjectCreator projectCreator = new ProjectCreator(this.getIndexLayer(), getServiceInfo().getSpecificationLoader(),
				Optional.of(this.getUser().getUsername()),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		return getProjectCreateResult(projectConfiguration, projectCreator, projectIndex, projectToCopyDataFrom,
				skipProjectValidation);
	}

	/** Creates the message that will be used for the {@link BadRequestException} when calling a service with an alias. */
	static String createErrorMessageForServiceCallUsingProjectAlias(String projectAlias) {
		return "Projects service can't be called with an alias: " + projectAlias;
	}

	/**
	 * @param projectConfiguration
	 *            The configuration for the project that should be created.
	 * @param projectCreator
	 *            The {@link ProjectCreator}, which is used to create the project.
	 * @param projectIndex
	 *            The {@link ProjectIndex}.
	 * @param projectToCopyDataFrom
	 *            The id of the project from which data will be copied to the new project. If this parameter is not
	 *            null, the analysis of the new project will be paused. Afterwards the data will be copied. If it is
	 *            null, no data will be copied.
	 * @param skipProjectValidation
	 *            Skips validation of the project configuration if true
	 */
	private Response getProjectCreateResult(ProjectConfiguration projectConfiguration, ProjectCreator projectCreator,
			ProjectIndex projectIndex, String projectToCopyDataFrom, boolean skipProjectValidation)
			throws BadRequestException, UnauthorizedException, StorageException {

		try {
			AnalysisProfile analysisProfile = getServiceInfo().getIndexLayer().openAnalysisProfileIndex()
					.getValue(projectConfiguration.getAnalysisProfileName());

			if (!skipProjectValidation) {
				projectConfiguration.validate(getIndexLayer(), this.getUser().getUsername(), analysisProfile);
			}

			boolean copyDataFromExistingProject = false;
			if (projectToCopyDataFrom != null) {
				copyDataFromExistingProject = true;
				if (projectIndex.getProjectWithoutAliasResolution(projectToCopyDataFrom) == null) {
					throw new BadRequestException("Project to copy data from does not exist: " + projectToCopyDataFrom);
				}
			}
			// The flag for validation is the inverse of skipProjectValidation. The last argument
			// is false when data will be copied. In that case the new project is paused in
			// copyDataFromProject before the copy job is scheduled.
			projectCreator.createProject(projectConfiguration, !skipProjectValidation, !copyDataFromExistingProject);

			// The new project is looked up by its configured id without alias resolution, because
			// the request names it by id.
			ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class, null)
					.getProjectWithoutAliasResolution(projectConfiguration.getId());

			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			// The creating user becomes project admin before any copy job is scheduled.
			permissionModifier.makeCurrentUserProjectAdmin(projectInfo);

			if (copyDataFromExistingProject) {
				copyDataFromProject(projectToCopyDataFrom, projectConfiguration.getId(), projectIndex);
			}

			return Response.created(URI.create("api/projects/" + projectConfiguration.getId())).build();
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			LOGGER.error("Error during project creation.", e);
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build());
		}
	}

	/**
	 * Copies all data from a project to a new project by scheduling a CopyProjectDataTrigger job.
	 */
	private void copyDataFromProject(String fromProject, String newProject, ProjectIndex projectIndex)
			throws StorageException, BadRequestException {

		// The source must exist under its real id, and an alias is not accepted here.
		if (projectIndex.getProjectWithoutAliasResolution(fromProject) == null) {
			throw new BadRequestException("Project to copy data from does not exist: " + fromProject);
		}
		// The pause is written to the global scheduling filter before the scheduler is told to
		// reload the new project, so the reload already sees the project paused.
		pauseProject(newProject);
		SchedulerCommunicator.sendSchedulerCommand(getServiceInfo().getIndexLayer().getMessageBroker(),
				ESchedulerCommand.RELOAD, newProject);

		// The job runs under the source project's id, and the new project's id is passed as the
		// extra argument.
		JobDescriptor copyDataJob = new JobDescriptor(fromProject, CopyProjectDataTrigger.class, null, newProject,
				"Copy project data from " + fromProject + " to " + newProject);
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), copyDataJob);
	}

	private void pauseProject(String newProject) throws StorageException {
		ProjectSchedulingFilter
				.modifyProjectSchedulingFilter(getServiceInfo().getGlobalStorageSystem(),
						projectSchedulingFilter -> projectSchedulingFilter.pauseProject(newProject));
	}

	/**
	 * This method is used to update the configuration of a project. It should only be called if the alias of the
	 * project was updated using {@link ProjectService#editProject}.
	 * 
	 * @param projectInfo
	 *            The new project info holding the updated values.
	 */
	private void updateProjectConfiguration(ProjectInfo projectInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getServiceInfo().getProjectStorageSystem(projectInfo.getId());

		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The stored configuration is read, changed in name and alias only, and written back under
		// the same key.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setAlias(projectInfo.getAlias());

		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Checks if the given {@code alias} has only valid characters and is unused by all projects except the current
	 * one.
	 */
	private static void checkValidAlias(ProjectIndex projectIndex, String id, String alias) throws StorageException {
		// Allowed characters are checked before uniqueness, so a malformed alias fails without
		// scanning all projects.
		if (!ProjectConfigurationUtils.isValidIdOrAlias(alias)) {
			throw new BadRequestException("The alias contains invalid characters! Allowed characters are -_.a-zA-Z0-9");
		}
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Aliases of projects being deleted do not block reuse. A project may keep its own
			// current alias.
			if (!projectInfo.isDeleting() && alias.equals(projectInfo.getAlias()) && !projectInfo.getId().equals(id)) {
				throw new BadRequestException("The alias is already in use by another project!");
			}
		}
	}
}
