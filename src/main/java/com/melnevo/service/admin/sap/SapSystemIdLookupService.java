package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.ServicePermissions;

/**
 * Looks up Melnevo projects associated with SAP System ID.
 */
@Path("api/projects-by-sap-system-id")
public class SapSystemIdLookupService extends ApiBase {

	/**
	 * Find all projects associated with a SAP system id
	 *
	 * @param systemId the sap system id.
	 * @return List of projects.
	 */
	@GET
	@Path("{sap-system-id}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(
			summary = "Get projects corresponding to given SAP system ID.",
			description = "Looks up Melnevo projects by SAP System ID. Returns project"
					+" aliases or project IDs if no alias available.",
			tags = {"SAP", "Project"}
	)
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	public List<String> lookupProjectBySapSystemId(
			@Parameter(description = "System ID of SAP system") @PathParam("sap-system-id") String systemId)
			throws StorageException {

		// This delegates to the static method that AbapRepositoryUpdateService also uses, so both
		// apply the same visibility and matching rules.
		return getProjectsForSysId(systemId, getIndexLayer(), getPermissions());
	}

	/**
	 * Find all project ids (or their aliases if present) that are associated with a sap system id.
	 *
	 * @param sapSystemId the sap system id.
	 * @return List of projects.
	 */
	public static List<String> getProjectsForSysId(String sapSystemId, IndexLayer indexLayer,
			ServicePermissions permissions) throws StorageException {
		List<String> projects = new ArrayList<>();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();

		// Only projects visible to the current user are searched, so the result depends on who
		// calls.
		for (String idOrAlias : permissions.getVisibleProjectsIdsOrAliases()) {
			// The option is read through the resolved id, but the visible id or alias is what gets
			// returned. Callers that need ids must resolve aliases again.
			if (getSapSystemId(projectIndex.resolveAlias(idOrAlias), indexLayer).filter(sapSystemId::equals)
					.isPresent()) {
				projects.add(idOrAlias);
			}
		}

		// Sorting gives a stable order regardless of the order of the visible-project list.
		Collections.sort(projects);

		return projects;
	}

	/**
	 * Returns SAP system id of project or None.
	 *
	 * @param projectId The id of the project.
	 */
	private static Optional<String> getSapSystemId(String projectId, IndexLayer indexLayer) throws StorageException {

		ProjectOptionIndex optionIndex =
				indexLayer.openNonHistorizedProjectIndex(ProjectOptionIndex.class, projectId);

		SAPSystemOption option =
				ProjectOptionRegistry.getInstance().getOption("<p>", "sap.system", null,
						SAPSystemOption.class, optionIndex);

		// A missing option and an empty system id both yield empty. Projects with a blank id
		// therefore never match any lookup.
		return Optional.ofNullable(option).map(o -> o.sapSystemId).filter(s -> !s.isEmpty());
	}
}
