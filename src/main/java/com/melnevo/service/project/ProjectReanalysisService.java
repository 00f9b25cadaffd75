/*
 * Handles a POST that either refreshes a project's findings schema or starts a full reanalysis,
 * chosen by a query flag. The schema-only path updates the analysis profile in the project's
 * storage and builds a throwaway dummy project from that profile. It then copies the dummy's
 * finding type descriptions and findings schema into the real project, so no analysis runs.
 * Failures while building the dummy project surface as HTTP 500, while storage errors propagate
 * unchanged.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Optional;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/** Endpoint for triggering a project reanalysis. */
@Path("api/projects/{project}/reanalysis")
public class ProjectReanalysisService extends ApiBase {

	/** Reanalyzes a project with the given {@code projectId} */
	@POST
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@MelnevoServiceCriticalEvent("Project reanalysis event")
	@Operation(summary = "Trigger project reanalysis", description = "Triggers reanalysis of the project specified in the path parameter.", tags = {
			"Project" })
	public void triggerReanalysis(
			@PathParam("project") String projectId,
			@Parameter(description = "Indicates whether to only update the findings schema without re-analysis.") @QueryParam("only-findings-schema-update") boolean onlyFindingsSchemaUpdate) throws StorageException {
		// JAX-RS binds a missing boolean query parameter as false, so a plain POST takes the full
		// reanalysis branch.
		if (onlyFindingsSchemaUpdate) {
			// The analysis profile index is global, not per project, and is opened here so the
			// static helper can also be called outside a request.
			AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
			updateFindingsSchema(projectId, analysisProfileIndex, getServiceInfo());
		} else {
			// This helper validates the profile and connectors first, so invalid configuration
			// yields a 400 before any job is scheduled.
			ProjectServiceUtils.triggerReanalysis(projectId, getServiceInfo());
		}
	}

	/**
	 * Updates the analysis profile of the project, creates a dummy project from it and copies the finding
	 * descriptions and schema of the dummy project to the project, thus giving the updated schema without triggering
	 * an analysis.
	 */
	public static void updateFindingsSchema(String projectId, AnalysisProfileIndex analysisProfileIndex,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {

		// The same project storage is used both to update the profile and as the copy target, so
		// both steps act on one project.
		SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);

		// The dummy project below is built from this updated profile, which makes the copied
		// schema match the current profile rather than the stored one.
		AnalysisProfile profile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				projectStorageSystem);
		try {
			// The dummy project is created against the global storage system, so nothing is
			// written into the target project until the copy step.
			IndexLayer dummyIndexLayer = ProjectValidationUtils.createDummyProject(serviceInfo.getSpecificationLoader(),
					profile, Optional.empty(), serviceInfo.getGlobalStorageSystem());
			SchemaAwareStorageSystem dummyProjectPartition = ProjectValidationUtils.getDummyProjectPartition(dummyIndexLayer);

			copyFindingDescriptionsAndSchema(projectStorageSystem, dummyProjectPartition);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Configuration and trigger errors are wrapped as a server error rather than a bad
			// request, since the client supplied only a project ID.
			throw new InternalServerErrorException("Could not create a dummy project to update findings schema.", e);
		}
	}

	/**
	 * Descriptions are written before the schema, and both come from the same dummy index, so they
	 * describe the same set of finding types.
	 */
	private static void copyFindingDescriptionsAndSchema(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem dummyProjectPartition) throws StorageException {
		FindingsSchemaIndex dummyfindingSchemaIndex = dummyProjectPartition.openProjectIndex(FindingsSchemaIndex.class,
				null);
		// copy descriptions
		PairList<String, FindingTypeDescription> newFindingDescriptions = dummyfindingSchemaIndex.getAllEntries();
		// The target index sits in the real project's storage, so writes here affect the live
		// project.
		FindingsSchemaIndex findingSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		// Every entry read from the dummy is written as one batch.
		findingSchemaIndex.setValues(newFindingDescriptions);
		// copy schema
		findingSchemaIndex.setFindingsSchema(dummyfindingSchemaIndex.getFindingsSchema());
	}
}
