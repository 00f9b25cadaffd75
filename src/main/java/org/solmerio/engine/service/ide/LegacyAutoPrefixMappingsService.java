/*
 * Serves the older mapping endpoint, which takes paths as one comma-separated string and may
 * search every visible project instead of one. Both GET and POST split that string and collect the
 * projects to search, after a read check when a project is named. They then resolve each project's
 * alias to its id and reuse the per-project logic of AutoPrefixMappingsService, returning all
 * mappings as one array. The permission annotation declares none because the read check is done in
 * code.
 */
package org.solmerio.engine.service.ide;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Automatically figures out which project a file belongs to and returns the possible project prefix mappings. Returns *all*
 * the possible project mappings to which the path could be mapped. Kept for backwards compatibility.
 */
@Path("project-mapping")
@Hidden
public class LegacyAutoPrefixMappingsService extends ApiBase {

	@GET
	@Operation(summary = "Calculate project mappings", description = " Returns the project mappings to which the path could be mapped. Behaves the same as POST. Kept for backwards compatibility.")
	@Produces({ javax.ws.rs.core.MediaType.APPLICATION_XML, javax.ws.rs.core.MediaType.TEXT_XML,
			javax.ws.rs.core.MediaType.APPLICATION_JSON })
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMapping(@BeanParam ProjectMappingOptions projectMappingOptions,
            @QueryParam("file") @Parameter(description = "Contains the (non-empty) path to the comma-separated files that should be mapped.", required = true) String filePaths)
            throws StorageException, ServiceException {
		// GET takes the paths from the file query parameter and hands them to the POST handler
		// unchanged, so both endpoints behave alike.
		return getProjectMappingViaBody(projectMappingOptions, filePaths);
	}

	@POST
	@Operation(summary = "Calculate project mappings", description = "Automatically figures out which project a file belongs to and returns appropriate mappings. Returns the project mappings to which the path could be mapped.")
	@Produces({ javax.ws.rs.core.MediaType.APPLICATION_XML, javax.ws.rs.core.MediaType.TEXT_XML,
			javax.ws.rs.core.MediaType.APPLICATION_JSON })
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMappingViaBody(@BeanParam ProjectMappingOptions projectMappingOptions,
			@RequestBody String filePaths) throws StorageException, ServiceException {
		try {
			// An empty or null string is rejected by getFilePaths; that rejection is rethrown
			// wrapped in InternalServerErrorException, so the client receives status 500 rather
			// than 400.
			List<String> filesToSearch = getFilePaths(filePaths);
			List<ProjectMapping> projectMappings = calculateProjectMappings(projectMappingOptions.project, projectMappingOptions.branch, filesToSearch);
			return CollectionUtils.toArray(projectMappings, ProjectMapping.class);
		} catch(BadRequestException e) {
			throw new InternalServerErrorException(e);
		}
	}

	private List<ProjectMapping> calculateProjectMappings(String projectAliasOrId, String branchName, List<String> filePaths)
			throws StorageException, ServiceException {
		// A null project means every project visible to the caller; an empty string is not null
		// and goes down the named-project branch.
		List<String> projects = getVisibleProjectAliasesIfEmpty(projectAliasOrId);

		List<ProjectMapping> projectMappings = new ArrayList<>();
		// The global project index is opened once and turns each alias into the project id stored
		// in the mappings.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (String project : projects) {

			// Each project is searched in its own storage system with the same branch and paths;
			// mappings of all projects are concatenated in project order.
			List<ProjectMapping> mappings = AutoPrefixMappingsService.calculateProjectMappings(
					getProjectStorageSystem(project), projectIndex.resolveAlias(project), branchName, filePaths);
			projectMappings.addAll(mappings);

		}
		return projectMappings;
	}

	private List<String> getVisibleProjectAliasesIfEmpty(String project) throws StorageException, ServiceException {
		List<String> projects = new ArrayList<>();
		if (project != null) { 
			// Read permission is checked only for a named project, before any index is opened.
			getPermissions().checkReadInProject(project);
			projects.add(project);
		} else {
			projects = getVisibleProjectsWithAliasResolution();
		}
		return projects;
	}
	
	/**
	 * Query options of the project mapping service.
	 */
	private static class ProjectMappingOptions {
		/** Optional project name, in case the project is already known and only a mapping is needed. */
		@QueryParam("project")
		@Parameter(description = "Optional project name, in case the project is already known and only a mapping is needed.")
		private String project;

		/** Optional branch name, will use the default branch if not specified. */
		@QueryParam("branch")
		@Parameter(description = "Optional branch name, will use the default branch if not specified.")
		private String branch;
	}
	
	private static List<String> getFilePaths(String paths) {
		if (StringUtils.isEmpty(paths)) {
			throw new BadRequestException("Request body may not be empty.");
		}
		// The string is split on commas without trimming, so "a, b" yields "a" and " b".
		// String.split drops trailing empty entries, so "a,," yields only "a", while ",a" keeps a
		// leading empty path. The returned list is fixed-size.
		return Arrays.asList(paths.split(","));
	}
}
