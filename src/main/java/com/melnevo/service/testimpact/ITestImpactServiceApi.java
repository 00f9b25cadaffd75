/*
 * Declares the JAX-RS contract for test impact analysis: given the changes described by
 * TiaRequestOptions, it returns impacted tests ordered by a prioritization. Both operations share
 * GENERIC_DESCRIPTION, require the VIEW project permission, and treat 412 (commit not yet
 * processed) as a non-critical status. The GET variant returns individual prioritizable tests and
 * is cached with a maximum age of 1. Its ETag is derived from the analysis state and the request,
 * so a new analysis state or different request parameters give a different tag. The PUT variant
 * returns no cache annotation and answers with clusters drawn from the test list sent in the body.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.logging.UncriticalStatusCode;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;

/**
 * The two getImpactedTests overloads are told apart by HTTP method and by the presence of a
 * request body. The PUT result must be a subset of the available tests the client sends, and the
 * PUT declares a 400 response when that list is empty.
 */
public interface ITestImpactServiceApi {


	/** The generic service description */
	static final String GENERIC_DESCRIPTION = "Returns an ordered list of tests clusters that are impacted by the given changes.";

	/**
	 * Return all impacted tests
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get impacted tests", description = GENERIC_DESCRIPTION, tags = "Test Impact Analysis", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
	})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	List<PrioritizableTest> getImpactedTests(@BeanParam TiaRequestOptions options) throws StorageException;

	/**
	 * Returns all impacted tests of the given list of available tests.
	 */
	@PUT
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get impacted tests", description = GENERIC_DESCRIPTION + " "
			+ "The returned list of tests is a subset of the tests given in the request body.", tags = "Test Impact Analysis", responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "Given test list is empty."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0) 
    public List<PrioritizableTestCluster> getImpactedTests(@BeanParam TiaRequestOptions options,
            @RequestBody List<ClusteredTestDetails> availableTests) throws StorageException;

}
