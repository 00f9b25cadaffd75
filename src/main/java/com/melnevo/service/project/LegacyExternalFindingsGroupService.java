/*
 * Exposes a hidden PUT endpoint under external-findings-group/{groupName} that stores a new
 * external analysis group. It requires the global permission to edit the external findings schema.
 * The body is forwarded as is to ExternalFindingsGroupService, obtained through the injected
 * resource context. A plain-text success response follows a normal return.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Allows to create external analysis groups.
 */
@Hidden
@Path("external-findings-group")
public class LegacyExternalFindingsGroupService extends ApiBase {

	/** The resource context. */
	@Context
    private ResourceContext resourceContext;

	/**
	 * Creates an external analysis group with the given content.
	 */
	@PUT
    @Path("{groupName}")
    @RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
    @Operation(summary = "Create external analysis group", description = "Creates the external analysis group identified by the given name.")
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response createExternalAnalysisGroup(@RequestBody(required = true) ExternalAnalysisGroup newValue)
			throws StorageException {
        // Fetching the delegate through the resource context lets the container inject its own
        // context fields before it is used.
        ExternalFindingsGroupService externalFindingsGroupService = resourceContext
                .getResource(ExternalFindingsGroupService.class);
		// Any StorageException from createElement ends the request here, so no success text is
		// sent for a failed store.
		externalFindingsGroupService.createElement(newValue);
        // The success text is sent as text/plain regardless of the negotiated XML or JSON types.
        return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
