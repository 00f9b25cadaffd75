/*
 * Provides the REST operations for global analysis profiles: listing visible names, and reading,
 * creating, updating and deleting a profile. The endpoints delegate to the generic element
 * operations of ConfigurationServiceBase. This class supplies the hooks those operations need: the
 * index to use, the key of an element, the validation of an element, and the creation and removal
 * of permissions. Deletion first checks that no project still references the profile, and only
 * then removes the profile and its permissions.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Handles requests to the api/analysis-profiles endpoint. */
@Path("api/analysis-profiles")
public class AnalysisProfileService
		extends ConfigurationServiceBase<AnalysisProfile> {

	/** Gets a list containing the names of all analysis profiles visible to the current user. */
	@GET
	@Operation(summary = "Get all analysis profile names", description = "Retrieves the names of all analysis profiles visible to the current user.", tags = {
			"Analysis profiles" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return names of analysis profiles visible to current user.")
	public List<String> getAnalysisProfileNames() throws StorageException {
		// The names come from the overridden listElementNames, which keeps only profiles the
		// current user may see, so this endpoint needs no permission annotation.
		return listElementNames();
	}

	/** Gets the analysis profile with the specified name. */
	@GET
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis profile", description = "Retrieves the analysis profile identified by given name.", tags = {
			"Analysis profiles" }, responses = {
					@ApiResponse(responseCode = "404", description = "Analysis profile with given name does not exist.") })
	@Path("{analysisProfileName}")
	public AnalysisProfile getAnalysisProfile(
			@javax.ws.rs.PathParam("analysisProfileName") String analysisProfile)
			throws StorageException {
		// According to the declared responses, a name with no stored profile leads to a 404.
		return getElementWithExistsCheck(analysisProfile);
	}

	/** Deletes an analysis profile from the system. */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.DELETE, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Delete analysis profile", description = "Deletes the analysis profile identified by the given name from the system", tags = {
			"Analysis profiles" }, responses = {
					@ApiResponse(responseCode = "404", description = "Analysis profile identified by the given name does not exist."),
					@ApiResponse(responseCode = "400", description = "Can not delete analysis profile because existing project(s) still reference the profile "
							+ "(you might not be be able to see the project(s) due to lacking permissions)."), })
	@Path("{analysisProfileName}")
	public void deleteAnalysisProfile(@Parameter(description = "Name of the analysis profile to delete") @javax.ws.rs.PathParam("analysisProfileName") String analysisProfileName)
			throws UnauthorizedException, StorageException {
		// The order matters: existence is checked first, then usage, and only when both pass is
		// anything removed, so a profile that is still in use keeps both its data and its
		// permissions.
		AnalysisProfile analysisProfile = getElementWithExistsCheck(analysisProfileName);

		checkAnalysisProfileUnused(analysisProfile);
		deleteElementAndPermissions(analysisProfile);
	}

	/** Create a new analysis profile. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = "Create analysis profile", description = "Creates a new analysis profile.", tags = {
			"Analysis profiles" }, responses = {
					@ApiResponse(responseCode = "400", description = "Provided analysis profile not consistent.") })
	public void createAnalysisProfile(
			@RequestBody(required = true) AnalysisProfile newValue)
			throws UnauthorizedException, StorageException {
		createElementAndPermissions(newValue);
	}

	/** Updates existing analysis profile. */
	@PUT
	@RequiresNoPermission(description = "Requires the edit permission on the respective analysis profile.")
	@Operation(summary = "Update analysis profile", description = "Updates the analysis profile identified by the given name with the value in the request body.", tags = {
			"Analysis profiles" }, responses = {
					@ApiResponse(responseCode = "404", description = "Analysis profile with given name does not exist.") })
	public void updateAnalysisProfile(
			@RequestBody(required = true) AnalysisProfile newValue)
			throws StorageException {
		// The profile to update is found by the name inside the body, so a body whose name is not
		// stored falls into the not-found case and does not create a new profile.
		String analysisProfileName = newValue.getName();
		AnalysisProfile analysisProfile = getElementWithExistsCheck(
				analysisProfileName);
		updateElement(analysisProfile, newValue);
	}

	@Override
	protected List<String> listElementNames() throws StorageException {
		// Each visible profile is mapped to its name, so the list order follows whatever
		// getVisibleAnalysisProfiles returns.
		return CollectionUtils.map(
				PermissionFilterUtils.getVisibleAnalysisProfiles(getPermissions(),
						getIndex()),
				NamedConfigurableObjectBase::getName);
	}

	@Override
	protected String getElementKey(AnalysisProfile element) {
		// The key is the profile name, the same string used as the entity name in
		// createPermissions and deletePermissions, so index entries and permission entries match.
		return element.getName();
	}

	@Override
	protected AnalysisProfileIndex getIndex() throws StorageException {
		// The index is opened on every call and not kept in a field.
		return openGlobalIndex(AnalysisProfileIndex.class, null);
	}

	@Override
	protected void validateElement(AnalysisProfile analysisProfile,
			SpecificationLoader specificationLoader) throws StorageException {
		// Validation receives the given specification loader together with this service's global
		// storage system.
		ProjectValidationUtils.validateAnalysisProfile(specificationLoader,
				analysisProfile, getServiceInfo().getGlobalStorageSystem());
	}

	/**
	 * Checks that the analysis profile is unused by a project on which the user
	 * has VIEW permission.
	 */
	private void checkAnalysisProfileUnused(AnalysisProfile profile)
			throws StorageException {
		// Passes true, so projects that are currently being reanalyzed also block deletion; the
		// project index is opened here because this class keeps no project index of its own.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile =
				// @formatter:off
				AnalysisProfileInfoService.getProjectsByProfile(
						openGlobalIndex(ProjectIndex.class, null), getPermissions(),
						true, getServiceInfo().getIndexLayer());
		// @formatter:on
		AnalysisProfileUsageInfoWithProjects usageInfo = projectsByProfile
				.get(profile.getName());

		// No entry means that no project outside deletion references the profile, so deletion may
		// go ahead.
		if (usageInfo == null) {
			// nobody uses this profile
			return;
		}

		// Visible referencing projects are listed by name, separated by commas, so the caller
		// knows which projects must change their profile first.
		if (!usageInfo.getReferencedProjects().isEmpty()) {
			throw new BadRequestException(
					"Can not delete profile because the following projects still reference the profile: "
							+ StringUtils.concat(CollectionUtils.map(
									usageInfo.getReferencedProjects(),
									ProjectInfo::getName), ","));
		}

		// Reached when every referencing project is hidden from the caller; the entry exists only
		// because getProjectsByProfile creates it before checking permissions, so this flag is the
		// only sign of those projects.
		if (usageInfo.areProjectsMissingBecauseOfPermissions()) {
			throw new BadRequestException(
					"Can not delete profile because there are projects referencing the profile, which you are not "
							+ "able to see because of your permissions. Please contact your administrator to resolve "
							+ "this situation.");
		}
	}

	@Override
	protected void createPermissions(AnalysisProfile newElement)
			throws StorageException, UnauthorizedException {
		// The current user becomes the owner of the new profile, with the profile's name as the
		// entity in the analysis profile scope.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(
				EBasicPermissionScope.ANALYSIS_PROFILES, newElement.getName());
	}

	@Override
	protected void deletePermissions(AnalysisProfile deletedElement)
			throws StorageException, UnauthorizedException {
		// Removes the basic role assignments stored under the deleted profile's name, so a profile
		// created later under the same name does not inherit them.
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(
						EBasicPermissionScope.ANALYSIS_PROFILES,
						deletedElement.getName());
	}
}
