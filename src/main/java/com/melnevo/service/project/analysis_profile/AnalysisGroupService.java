/*
 * Returns one analysis group of a project's analysis profile, found by the group's name. The
 * project's configuration is read from its meta index. The profile is then looked up in the global
 * profile index under the name the configuration holds, with the configuration's embedded profile
 * as the fallback. The groups of all quality indicators are then searched for the requested name.
 * A missing profile gives a server error, and a missing group gives a not-found error.
 */
package com.melnevo.service.project.analysis_profile;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Handles requests to the api/projects/{project}/configuration/analysis-groups endpoint. */
@Path("api/projects/{project}/configuration/analysis-groups")
public class AnalysisGroupService extends ApiBase {

	/** Get the analysis group for the given project and groupName. */
	@Operation(summary = "Get analysis group", description = "Returns the analysis group identified by the provided name from the analysis profile of the given project.", responses = {
			@ApiResponse(responseCode = "404", description = "Analysis group could not be found in the project analysis profile.") }, tags = {
					"Architecture" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{groupName}")
	@GET
	public AnalysisGroup getAnalysisGroup(
			@Parameter(description = "Name of the requested analysis group.") @PathParam("groupName") String groupName)
			throws StorageException {
		// The meta index comes from the request's project storage system, so the configuration
		// read next belongs to that project.
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// A globally stored profile under the configured name takes precedence; the embedded
		// profile is used only when the global index returns null for that name.
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(projectConfiguration.getAnalysisProfileName());
		if (analysisProfile == null) {
			analysisProfile = projectConfiguration.getEmbeddedProfile();
		}
		if (analysisProfile == null) {
			throw new InternalServerErrorException("Could not find the analysis profile of the given project.");
		}
		// The search runs in indicator order and then in group order, comparing names exactly and
		// case-sensitively; if two indicators hold groups with the same name, the first one found
		// is returned.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				if (groupName.equals(group.getName())) {
					return group;
				}
			}
		}

		// Reached only when no group matched; the message names the profile that was searched,
		// which may be the embedded one.
		throw new NotFoundException(
				"Requested group " + groupName + " could not be found in the analysis profile "
						+ analysisProfile.getName() + " configured for the project.");
	}
}
