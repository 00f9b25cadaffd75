/*
 * Exposes a hidden PUT endpoint under external-findings-description/{typeId} that stores a new
 * external findings description. Only callers with the global permission to edit the external
 * findings schema may use it. The request body goes unchanged to
 * ExternalFindingsDescriptorService, which comes from the injected resource context. A plain-text
 * success response is returned once storing finishes.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalFindingsDescription;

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
 * Allows to create external finding descriptions.
 */
@Hidden
@Path("external-findings-description")
public class LegacyExternalFindingsDescriptorService extends ApiBase {

	/** The resource context. */
	@Context
    private ResourceContext resourceContext;

	/**
	 * Creates an external finding description with the given content.
	 */
	@PUT
    @Path("{typeId}")
    @RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
    @Operation(summary = "Create external finding description", description = "Create a new external finding description in the system.")
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response createExternalFindingDescription(
			@RequestBody(required = true) ExternalFindingsDescription newDescription) throws StorageException {
        // The delegate comes from the JAX-RS resource context rather than a constructor call, so
        // the container injects its context fields before createElement runs.
        ExternalFindingsDescriptorService externalFindingsDescriptorService = resourceContext
                .getResource(ExternalFindingsDescriptorService.class);
		// A StorageException from storing propagates out of the method, so the success response is
		// reached only when createElement returns normally.
		externalFindingsDescriptorService.createElement(newDescription);
        // The body is the literal text success typed as text/plain, whatever XML or JSON types the
        // Produces annotation lists.
        return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
