/*
 * REST endpoints under api/external-findings/groups list, create, update and delete external
 * analysis groups. Groups are kept in the global ExternalFindingsGroupDescriptionIndex under
 * CUSTOM and keyed by group name. Each endpoint requires the global permission to edit the
 * external findings schema. Update only checks that the body keeps the group name and then calls
 * createElement. So both update and create validate the identifiers, check that the mapping
 * compiles as a regular expression, and store through storeGroups. Deleting a group also removes
 * it from the quality indicators of every stored analysis profile and writes each profile back.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for handling external findings groups.
 */
@Path("api/external-findings/groups")
public class ExternalFindingsGroupService extends ExternalFindingsSchemaServiceBase<ExternalAnalysisGroup> {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Get external analysis groups", description = "Retrieves all the available analysis groups in the system.", tags = "Findings")
	public List<ExternalAnalysisGroup> getAllExternalAnalysisGroups() throws StorageException {
		// Returns every group stored under CUSTOM.
		return getAllElementsFromIndex();
	}

	@DELETE
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Remove external analysis group", description = "Removes the external analysis group identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External analysis group with given name could not be found")
	}, tags = "Findings")
	public void deleteExternalAnalysisGroup(
			@Parameter(description = "Name of the external analysis group to remove") @PathParam("groupName") String groupName)
			throws StorageException {
		// Fails through the base-class existence check for an unknown name, before anything is
		// deleted.
		ExternalAnalysisGroup analysisGroup = getElementWithExistsCheck(groupName);
		deleteElement(analysisGroup);
	}

	@PUT
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Update external analysis group", description = "Updates the external analysis group identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External analysis group with given name could not be found"),
			@ApiResponse(responseCode = "400", description = "Inconsistent group name provided.")
	}, tags = "Findings")
	public void updateExternalAnalysisGroup(
			@Parameter(description = "Name of the external analysis group to remove") @PathParam("groupName") String groupName,
			@RequestBody(required = true) ExternalAnalysisGroup newValue) throws StorageException {
		// The stored group is loaded first, so an unknown name fails before the body is validated.
		ExternalAnalysisGroup analysisGroup = getElementWithExistsCheck(groupName);
		updateElement(analysisGroup, newValue);
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external analysis group", description = "Creates a new external analysis group.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external analysis group provided.")
	}, tags = "Findings")
	public void createExternalAnalysisGroup(@RequestBody(required = true) ExternalAnalysisGroup newValue)
			throws StorageException {
		// Validation and storage happen in createElement; an invalid group gets a 400 and is not
		// stored.
		createElement(newValue);
	}

	@Override
	protected void deleteElement(ExternalAnalysisGroup elementToDelete) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		String groupName = elementToDelete.getGroupName();

		// The index entry is deleted before the profiles are cleaned. A StorageException during
		// cleanup therefore leaves the group deleted and the profiles not yet visited unchanged.
		storageIndex.deleteGroup(groupName, EAnalysisTool.CUSTOM);
		deleteGroupFromAnalysisProfiles(groupName);
	}

	@Override
	protected void updateElement(ExternalAnalysisGroup oldElement, ExternalAnalysisGroup newElement)
			throws StorageException {
		// A body may not rename the group. Example: a PUT to "Security" with body name "Sec" gets
		// a 400.
		if (!oldElement.getGroupName().equals(newElement.getGroupName())) {
			throw new BadRequestException("Inconsistent group name in request.");
		}

		// Reusing createElement applies the same identifier and regex checks to updates as to new
		// groups.
		createElement(newElement);
	}

	@Override
	protected void createElement(ExternalAnalysisGroup newElement) throws StorageException {
		// Any problem becomes a 400 carrying the validator's message, and nothing is written to
		// the index.
		Optional<String> errorMessage = validateGroup(newElement);
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Invalid external analysis group provided: " + errorMessage.get());
		}

		try {
			// The index is opened inside the try, but only the IOException from storeGroups is
			// mapped to a 500; a StorageException propagates.
			ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
					ExternalFindingsGroupDescriptionIndex.class, null);
			storageIndex.storeGroups(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save finding group", e);
		}
	}

	@Override
	protected ExternalAnalysisGroup getElementFromIndex(String externalAnalysisGroupName) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		return storageIndex.getGroup(externalAnalysisGroupName, EAnalysisTool.CUSTOM);
	}

	@Override
	protected List<ExternalAnalysisGroup> getAllElementsFromIndex() throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		return storageIndex.getGroups(EAnalysisTool.CUSTOM);
	}

	@Override
	protected String getName(ExternalAnalysisGroup externalAnalysisGroup) {
		return externalAnalysisGroup.getGroupName();
	}

	/**
	 * Returns the first problem found, so identifier errors win over regex errors; an empty result
	 * means the group is valid.
	 */
	private static Optional<String> validateGroup(ExternalAnalysisGroup group) {
		Optional<String> errorMessage = group.validateIdentifiers();
		if (errorMessage.isPresent()) {
			return errorMessage;
		}

		try {
			// The compiled pattern is discarded; compiling only tests the syntax. Example: a
			// mapping of "[abc" throws, and the result reads Invalid regex: "[abc".
			Pattern.compile(group.getMapping());
		} catch (PatternSyntaxException e) {
			return Optional.of("Invalid regex: \"" + group.getMapping() + "\"");
		}

		return Optional.empty();
	}

	/**
	 * A group built from the name alone is used to remove it from every quality indicator of every
	 * profile. Each profile is written back under its own name, even when it never referenced the
	 * group.
	 */
	private void deleteGroupFromAnalysisProfiles(String groupName) throws StorageException {
		AnalysisGroup groupToRemove = new AnalysisGroup(groupName);
		AnalysisProfileIndex index = openGlobalIndex(AnalysisProfileIndex.class, null);

		PairList<String, AnalysisProfile> nameToProfile = index.getAllEntries();
		// The count comes from the list of names. getFirst and getSecond with the same index pair
		// each name with its profile.
		int numEntries = nameToProfile.extractFirstList().size();
		for (int i = 0; i < numEntries; i++) {
			AnalysisProfile profile = nameToProfile.getSecond(i);
			profile.getQualityIndicators().forEach(indicator -> indicator.removeGroup(groupToRemove));
			// The write-back is needed for the in-memory removal above to take effect in the
			// index.
			index.setValue(nameToProfile.getFirst(i), profile);
		}
	}
}
