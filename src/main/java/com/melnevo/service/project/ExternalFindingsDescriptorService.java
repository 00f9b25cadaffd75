/*
 * REST endpoints under api/external-findings/descriptions list, create, update and delete external
 * finding descriptions, each requiring the global permission to edit the external findings schema.
 * Every read and write opens the global ExternalFindingsGroupDescriptionIndex and uses the CUSTOM
 * analysis tool, whatever tool the request names. Create and update first check that the
 * "analysis-tool" query parameter is one of the custom findings tools. They then store the
 * description and rebuild that tool's message manager from the full list of CUSTOM descriptions.
 * The protected overrides supply index access to the shared schema service base class.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for handling external findings descriptions.
 */
@Path("api/external-findings/descriptions")
public class ExternalFindingsDescriptorService extends ExternalFindingsSchemaServiceBase<ExternalFindingsDescription> {
	/**
	 * Returns every description stored under CUSTOM, in whatever order the index yields them.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Get external finding descriptions", description = "Retrieves all external finding descriptions available in the system", tags = "Findings")
	public List<ExternalFindingsDescription> getAllFindingsDescriptions() throws StorageException {
		return getAllElementsFromIndex();
	}

	@DELETE
	@Path("{externalFindingDescriptionName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Remove external finding description", description = "Removes the external finding description identified by the given name", responses = {
			@ApiResponse(responseCode = "404", description = "External finding description with given name could not be found")
	}, tags = "Findings")
	public void deleteExternalFindingDescription(
			@Parameter(description = "Name of the finding description to remove") @PathParam("externalFindingDescriptionName") String descriptionName)
			throws StorageException {
		// The path segment goes to the base-class lookup, but the index delete in deleteElement
		// keys on the type ID of the description found, not on the segment itself.
		ExternalFindingsDescription description = getElementWithExistsCheck(descriptionName);
		deleteElement(description);
	}

	@PUT
	@Path("{externalFindingDescriptionTypeId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Update external finding description", description = "Update the external finding description identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External finding description with given name could not be found."),
			@ApiResponse(responseCode = "400", description = "No type ID for finding description provided."),
			@ApiResponse(responseCode = "400", description = "Inconsistent type IDs provided."),
			@ApiResponse(responseCode = "400", description = "The given analysis tool is not supported as an external tool for custom findings.")
	}, tags = "Findings")
	public void updateExternalFindingDescription(
			@Parameter(description = "ID of the finding description to update") @PathParam("externalFindingDescriptionTypeId") String descriptionTypeId,
			@Parameter(description = "Parameter name for specifying the analysis tool used") @QueryParam("analysis-tool") @DefaultValue("CUSTOM") EAnalysisTool analysisTool,
			@RequestBody(required = true) ExternalFindingsDescription newDescription) throws StorageException {
		// The tool defaults to CUSTOM when the query parameter is absent; a tool outside
		// CUSTOM_FINDINGS_TOOLS gets a 400 before any index is opened.
		if (!EAnalysisTool.CUSTOM_FINDINGS_TOOLS.contains(analysisTool)) {
			throw new BadRequestException(
					"The analysis tool " + analysisTool + " is not supported as an external tool for custom findings.");
		}

		// The stored description is fetched first, so an unknown ID fails before the request body
		// is checked in updateElement.
		ExternalFindingsDescription oldDescription = getElementWithExistsCheck(descriptionTypeId);
		// Storage happens here under CUSTOM; the requested tool only decides which message manager
		// is rebuilt below.
		updateElement(oldDescription, newDescription);

		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		// Runs only after a successful store, because storing failures throw. The manager is
		// rebuilt from the complete CUSTOM list, so it includes the description just changed.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool,
				storageIndex.getDescriptions(EAnalysisTool.CUSTOM));
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external finding description", description = "Create a new external finding description in the system.", responses = {
			@ApiResponse(responseCode = "400", description = "The provided external finding description is invalid."),
			@ApiResponse(responseCode = "400", description = "The given analysis tool is not supported as an external tool for custom findings.")
	}, tags = "Findings")
	public void createExternalFindingDescription(
			@Parameter(description = "Parameter name for specifying the analysis tool used") @QueryParam("analysis-tool") @DefaultValue("CUSTOM") EAnalysisTool analysisTool,
			@RequestBody(required = true) ExternalFindingsDescription newDescription) throws StorageException {
		// Same tool check as in update, done before the description's identifiers are validated.
		if (!EAnalysisTool.CUSTOM_FINDINGS_TOOLS.contains(analysisTool)) {
			throw new BadRequestException(
					"The analysis tool " + analysisTool + " is not supported as an external tool for custom findings.");
		}

		// Throws 400 for invalid identifiers or 500 if the index write fails, so the message
		// manager below is rebuilt only after a stored description.
		createElement(newDescription);

		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		// Rebuilds the requested tool's message manager from all CUSTOM descriptions, now
		// including the new one.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool,
				storageIndex.getDescriptions(EAnalysisTool.CUSTOM));
	}

	/**
	 * Removes the entry by type ID under CUSTOM. Unlike create and update, this path does not
	 * rebuild any message manager.
	 */
	@Override
	protected void deleteElement(ExternalFindingsDescription elementToDelete) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		storageIndex.deleteDescription(elementToDelete.getTypeId(), EAnalysisTool.CUSTOM);
	}

	@Override
	protected void updateElement(ExternalFindingsDescription oldElement, ExternalFindingsDescription newElement)
			throws StorageException {
		String typeId = newElement.getTypeId();
		// The null test runs first because StringUtils.isEmpty is given the value afterwards.
		// Example: a body with type ID "" gets "No type ID for finding description provided."
		// rather than the mismatch message.
		if (typeId == null || StringUtils.isEmpty(typeId)) {
			throw new BadRequestException("No type ID for finding description provided.");
		}

		// The body may not change the type ID. It must equal that of the description found for the
		// path, so an update cannot write to a different entry.
		if (!oldElement.getTypeId().equals(newElement.getTypeId())) {
			throw new BadRequestException("Inconsistent type IDs provided.");
		}

		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		try {
			// Stores a one-element list under CUSTOM. Unlike createElement, this path runs no
			// identifier validation on the new description.
			storageIndex.storeDescriptions(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			// An IOException from the write becomes a 500; a StorageException passes through
			// unchanged.
			throw new InternalServerErrorException("Could not save external finding description.", e);
		}
	}

	@Override
	protected void createElement(ExternalFindingsDescription newElement) throws StorageException {
		// validateIdentifiers yields a message only when the identifiers are invalid. That message
		// is appended to the 400 text, and nothing is stored.
		Optional<String> errorMessage = newElement.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException("The provided external finding description is invalid: " + errorMessage.get());
		}

		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		try {
			storageIndex.storeDescriptions(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save description", e);
		}
	}

	/**
	 * Looks up one description by type ID under CUSTOM; the base class builds its existence check
	 * on this.
	 */
	@Override
	protected ExternalFindingsDescription getElementFromIndex(String findingsDescriptorTypeId) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		return storageIndex.getDescription(findingsDescriptorTypeId, EAnalysisTool.CUSTOM);
	}

	/**
	 * Backs the public GET endpoint and returns the CUSTOM descriptions only.
	 */
	@Override
	protected List<ExternalFindingsDescription> getAllElementsFromIndex() throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);
		return storageIndex.getDescriptions(EAnalysisTool.CUSTOM);
	}

	@Override
	protected String getName(ExternalFindingsDescription externalFindingsDescription) {
		// Supplies the human-readable name of a description to the base class.
		return externalFindingsDescription.getName();
	}

}
