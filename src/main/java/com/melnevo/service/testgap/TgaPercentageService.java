/*
 * Serves the test gap percentage of a project as a single number, through a GET endpoint that
 * reads coverage sources from query parameters and a POST endpoint that reads them from form
 * parameters. Both endpoints hand their four parameter beans to one private helper. The helper
 * checks cross-annotation permissions, builds a TGA request, fetches and assesses its data, and
 * reduces the result to a ratio. Only the GET variant carries a cache annotation, with an ETag
 * derived from analysis state and the request itself.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** Service used to access a selected test gap analysis type. */
@Path("api/projects/{project}/test-gaps/percentage")
public class TgaPercentageService extends CrossAnnotationServiceBase {

	/**
	 * Returns the current TGA percentage, for a given uniform path or issue id, as a double
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap percentage", description = "Calculates the TGA percentage for the given uniform path or the given issue ID.", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6)
	public Double getTgaPercentage(
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters) throws StorageException {
		// Query-based coverage parameters are accepted by the helper through their common
		// CoverageSourceParameterBase type, so GET and POST share one code path.
		return processTgaPercentageRequest(issueTgaParameters, timeIntervalParameters, tgaRequestParameters,
				coverageSourceParameters);
	}

	/**
	 * Returns the current TGA percentage, for a given uniform path or issue id, as a double
	 */
	@POST
	@Operation(summary = "Get test gap percentage", description = "Calculates the TGA percentage for the given uniform path or the given issue ID.", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6)
	public Double postTgaPercentage(
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters) throws StorageException {
		// Same path as the GET variant; only the source of the coverage parameters differs (form
		// body instead of query string).
		return processTgaPercentageRequest(issueTgaParameters, timeIntervalParameters, tgaRequestParameters,
				coverageSourceParameters);
	}

	/**
	 * Shared by both endpoints, so any change to how the percentage is computed applies to GET and
	 * POST alike.
	 */
	private Double processTgaPercentageRequest(
			IssueTgaParameters issueTgaParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters,
			CoverageSourceParameterBase coverageSourceParameters) throws StorageException {

		// The permission check runs before the request is built, so no project data is fetched for
		// a caller who fails it.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// All four parameter beans feed one request object; the coverage sources come first here,
		// unlike the order of the public method parameters.
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters);
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// The execution-only flag of the request is passed along so the ratio is computed for the
		// mode the request was built in; the primitive result is boxed into the Double returned to
		// the client.
		return TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), assessedData);
	}
}
