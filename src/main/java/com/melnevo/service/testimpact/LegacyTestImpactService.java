/*
 * Serves the legacy test impact endpoints under p/{project}/test-impact, hidden from the API
 * documentation. Its GET and PUT repeat the permissions, descriptions and status handling of
 * ITestImpactServiceApi, but bind their query parameters into LegacyTiaRequestOptions. Each call
 * converts those options with toTiaRequestOptions and delegates to TestImpactService, which it
 * obtains from the injected ResourceContext, then returns the result unchanged. No exceptions are
 * caught here, so errors from the delegate reach the client as they are.
 */
package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.logging.UncriticalStatusCode;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;

/**
 * Legacy test impact endpoints, delegating to {@link TestImpactService}.
 */
@Path("p/{project}/test-impact")
@Hidden
public class LegacyTestImpactService extends ApiBase {

    /**
     * Injected per request; it supplies the TestImpactService delegate with its own injections in
     * place.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Cached like the non-legacy GET, with an ETag built from the analysis state and the request.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
    @Operation(summary = "Get impacted tests", description = ITestImpactServiceApi.GENERIC_DESCRIPTION, tags = "Test Impact Analysis", responses = {
            @ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
            @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
    })
    @UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
    @Produces({"application/xml", "text/xml", "application/json"})
    public List<PrioritizableTest> getImpactedTests(@BeanParam LegacyTiaRequestOptions options)
            throws StorageException {
        TestImpactService resource = resourceContext.getResource(TestImpactService.class);
        // The conversion fills in a final flag as true, which legacy callers cannot set.
        return resource.getImpactedTests(options.toTiaRequestOptions());
    }

    /**
     * Takes the client's available tests as the request body and returns impacted tests grouped
     * into clusters.
     */
    @PUT
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get impacted tests", description = ITestImpactServiceApi.GENERIC_DESCRIPTION + " "
            + "The returned list of tests is a subset of the tests given in the request body.", tags = "Test Impact Analysis", responses = {
            @ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
            @ApiResponse(responseCode = "400", description = "Given test list is empty."),
            @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
    })
    @UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
    @Produces({"application/xml", "text/xml", "application/json"})
    public List<PrioritizableTestCluster> getImpactedTests(@BeanParam LegacyTiaRequestOptions options,
                                                           @RequestBody List<ClusteredTestDetails> availableTests)
            throws StorageException {
        // Fetched on each call so the delegate belongs to the current request scope.
        TestImpactService resource = resourceContext.getResource(TestImpactService.class);
        // The available test list is passed through without checks, so empty-list handling is left
        // to the delegate.
        return resource.getImpactedTests(options.toTiaRequestOptions(), availableTests);
    }

}
