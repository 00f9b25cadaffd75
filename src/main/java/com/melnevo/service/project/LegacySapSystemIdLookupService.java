package com.melnevo.service.project;

import com.melnevo.service.admin.sap.SapSystemIdLookupService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * Service for looking up projects with given SAP system id.
 */
@Hidden
@Path("sap-sysid-projects")
public class LegacySapSystemIdLookupService extends ApiBase {

	/** Resource context */
	@Context
    private ResourceContext resourceContext;

	/**
	 * Returns all projects that contain the given SAP system id string.
	 *
	 * @param systemId
	 *            System ID of SAP system
	 * @return List of project ids
	 * @throws StorageException
	 *             if failure in case of lookup
	 */
	@GET
    @Path("{sap-system-id}")
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
    @Operation(summary = "Get projects corresponding to given SAP system ID.")
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
    public List<String> lookupProjectBySapSystemId(
            @Parameter(description = "System ID of SAP system") @PathParam("sap-system-id") String systemId)
            throws StorageException {

        // The endpoint requires no permission. Limiting results to projects visible to the current
        // user is left to the delegate, which gets its request context by being taken from the
        // resource context.
        SapSystemIdLookupService sapSystemIdLookupService = resourceContext
                .getResource(SapSystemIdLookupService.class);
		// Returns the ids of every project that contains the given system id string.
		return sapSystemIdLookupService.lookupProjectBySapSystemId(systemId);
	}
}
