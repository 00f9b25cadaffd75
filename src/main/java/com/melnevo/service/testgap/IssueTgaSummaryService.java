/*
 * Returns the test gap state counts for the single issue named in the path. GET reads the coverage
 * source parameters from the query string and is cacheable, while POST reads them from form
 * parameters. Both go through processRequest, which checks cross annotation permissions and builds
 * an issue mapping cache for just this issue. It then creates and runs a TgaIssueRequest and wraps
 * the resulting state counts in a TgaSummary.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Retrieves the TGA data for the given issue.
 */
@Path(value = "api/projects/{project}/issues/{issueId}/tga-summary")
public class IssueTgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * The ETag is built from the analysis state and the request, so a changed analysis or
	 * different parameters invalidate it; maxAge is 1.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA summary", description = "Retrieves the TGA summary for a single issue.", tags = {
			"Test Gap Analysis", "Issues" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	/** See service description on class level. */
	public TgaSummary getIssueTgaSummary(@PathParam("issueId") String issueId, @BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters) throws StorageException {

		return processRequest(issueId, issueTgaParameters, coverageSourceParameters);
	}

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA Summary", description = "Retrieves the TGA summary for a single issue. Is equivalent to the GET endpoint, "
			+ "but allows to work around too long URLs. However GET should be preferred as the GET request is cachable.", tags = {
					"Test Gap Analysis", "Issues" })
	public TgaSummary postIssueTgaSummary(@PathParam("issueId") String issueId, @BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters) throws StorageException {

		return processRequest(issueId, issueTgaParameters, coverageSourceParameters);
	}

	private TgaSummary processRequest(String issueId, IssueTgaParameters issueTgaParameters,
			CoverageSourceParameterBase coverageSourceParameters) throws StorageException {
		// This check must come before any data is fetched, so a user lacking read access to any
		// referenced project gets a forbidden error first.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// TgaIssueRequest.createRequest takes a mapping cache argument even for one issue, so a
		// cache is built from a one-element id list.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(getServiceInfo(), Collections.singletonList(issueId));
		TgaIssueRequest request = TgaIssueRequest.createRequest(issueId, coverageSourceParameters, issueTgaParameters,
				getServiceInfo(), mappingIndexCache);
		// fetchAndAssessData fetches and assesses the data, and countStates then reduces the
		// assessed data to per-state counts for the summary.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		return new TgaSummary(TgaAggregationUtils.countStates(assessedData));
	}

}
