/*
 * Serves token element churn under an older project-scoped URL by delegating to
 * TokenElementChurnService, and hides this endpoint from the generated API description. Legacy
 * time range parameters arrive as a bean, and the path parameter is copied into that bean. The
 * converted options are then passed, together with the same path, to the delegate, whose result is
 * returned unchanged.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to return token element churn in a given time range.
 * Token element churn is the list of changed elements.
 */
@Path("p/{project}/element-churn/")
@Hidden
public class LegacyTokenElementChurnService extends TimeRangeResourceServiceBase {

    /**
     * Injected by the JAX-RS runtime and used to obtain the delegate as a managed resource, so the
     * delegate's own injected fields are set up.
     */
    @Context
    private ResourceContext resourceContext;

    /** GET service method to get token element churn for a given uniform path. */
    @GET
    @Path("{uniformPath: .*}")
    @Operation(
            summary = "Get token element churn",
            description = "Provides a token element churn (i.e., the list of changed elements) for a given uniform path and time range.",
            tags = {"Delta"},
            responses = {
                    @ApiResponse(
                            responseCode = "400",
                            description = "Neither start timestamp nor time range provided."
                    ),
                    @ApiResponse(
                            responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."
                    )
            }
    )
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public List<TokenElementChurnInfo> getTokenElementChurn(@BeanParam LegacyTimeRangeResourceServiceQueryOptions timeRangeParameters,
                                                            @PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
        TokenElementChurnService tokenElementChurnService = resourceContext.getResource(TokenElementChurnService.class);

        // Must run before the conversion on the next line, because toTimeRangeQueryOptions copies
        // the current path field into the new options object.
        timeRangeParameters.setUniformPath(uniformPath);
        // The path is passed both inside the options and as a separate argument, matching the
        // delegate's method signature.
        return tokenElementChurnService.getTokenElementChurn(timeRangeParameters.toTimeRangeQueryOptions(), uniformPath);
    }

}
