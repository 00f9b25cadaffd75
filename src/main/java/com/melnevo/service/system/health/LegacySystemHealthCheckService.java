/*
 * Serves the health check under an older path as well, by handing each request to
 * SystemHealthCheckService. It is hidden from the generated API description. The query parameters
 * are forwarded unchanged, so both paths return identical text and reject unknown check names the
 * same way.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/**
 * Wrapper class for SystemHealthCheckService. Used for backward compatibility. Allows the endpoint to be available
 * at both api/health-check and health-check.
 */
@Path("health-check")
@Hidden
public class LegacySystemHealthCheckService extends ApiBase {
    /**
     * Injected by the JAX-RS runtime and used to obtain the delegate service.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * The parameter names and types mirror the delegate's, so clients of either path can use the
     * same query strings.
     */
    @GET
    @RequiresNoLogin(description = "No login required to perform monitoring.")
    @Operation(summary = "Get system health status",
            description = "Retrieves a log of system health status information.")
    public String getHealthStatus(
            @Parameter(description = "List of system health checks to perform")
            @QueryParam("check") List<String> checkParameters,
            @Parameter(description = "Determines if only critical health check entries should be returned")
            @QueryParam("critical-only") boolean criticalOnly) throws StorageException {
        // The delegate comes from ResourceContext rather than from new, so the container performs
        // its injections on it, which getServiceInfo in the delegate relies on.
        SystemHealthCheckService systemHealthCheckService =
                resourceContext.getResource(SystemHealthCheckService.class);
        return systemHealthCheckService.getHealthStatus(checkParameters, criticalOnly);
    }
}
