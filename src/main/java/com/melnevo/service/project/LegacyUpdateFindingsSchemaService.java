package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Allows to update the findings and findings groups registered in a project based on the version of the profile.
 */
@Hidden
@Path("update-findings-schema")
public class LegacyUpdateFindingsSchemaService extends ApiBase {

	/** {@link ResourceContext} */
	@Context
    private ResourceContext resourceContext;

	/**
	 * Updates the findings schema for a list of projects, i.e. adds newly configured findings and findings group to
	 * the project and removes inactive ones.
	 */
	@PUT
	@RequiresNoPermission(description = "Permissions have to be checked inline to imitate the old service.")
	@Operation(summary = "Update findings schema", description = "Updates the findings schema in a list of projects, based on the findings configured in the newest version of its analysis profile.")
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
    public Response updateSchemas(@RequestBody(required = true) List<String> projectIds)
            throws StorageException, UnauthorizedException {
        // The profile index is opened once and shared by every project in the batch.
        AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		// we have to check explicitly for every project because the method allows to batch update multiple projects
		for (String projectId : projectIds) {
			// Checks and updates alternate per project. If a later project fails the edit check,
			// the earlier ones are already updated and the UnauthorizedException stops the rest.
			// An empty list checks and updates nothing.
			getServiceInfo().getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
			ProjectReanalysisService.updateFindingsSchema(projectId, analysisProfileIndex, getServiceInfo());
		}

        return Response.ok("success", MediaType.TEXT_PLAIN_TYPE).build();
    }
}
