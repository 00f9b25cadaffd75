/*
 * Produces one combined test gap summary over all issues matched by an issue query. The GET and
 * POST endpoints take the same query and issue parameters and differ only in where the coverage
 * source parameters are read from; both delegate to processRequest. That method checks cross
 * annotation permissions, runs the query to get issue ids, and builds one issue mapping cache for
 * all of them. It then assesses each issue's TGA data and adds each issue's per-state counts into
 * a single total. Only the GET result carries cache settings.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Runs a query to retrieve issues and returns a summary of the TGA state.
 */
@Path(value = "api/projects/{project}/issue-query/tga-summary")
public class IssueQueryTgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * The ETag is built from the analysis state and the request, so a new analysis state or
	 * different parameters produce a different tag; maxAge is 1.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get Issue Query TGA Summary", description = "Retrieves the TGA summary for a set of issues matched by the given "
			+ "query.", responses = {
					@ApiResponse(responseCode = "400", description = "Could not process provided query") }, tags = {
							"Test Gap Analysis",
							"Issues" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	/** See service description on class level. */
	public TgaSummary getIssueTgaSummary(
			@Parameter(description = "The issue query", required = true) @QueryParam("query") String query,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters) throws StorageException {

		return processRequest(query, coverageSourceParameters, issueTgaParameters);
	}

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get Issue Query TGA Summary", description = "Retrieves the TGA summary for a set of issues matched by the given "
			+ "query. Is equivalent to the GET endpoint, but allows to work around too long URLs. However GET should be preferred as the GET "
			+ "request is cachable.", responses = {
					@ApiResponse(responseCode = "400", description = "Could not process provided query") }, tags = {
							"Test Gap Analysis",
							"Issues" })
	/** See service description on class level. */
	public TgaSummary postIssueTgaSummary(
			@Parameter(description = "The issue query", required = true) @QueryParam("query") String query,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters, @BeanParam IssueTgaParameters issueTgaParameters)
					throws StorageException {

		return processRequest(query, coverageSourceParameters, issueTgaParameters);
	}

	private TgaSummary processRequest(String query, CoverageSourceParameterBase coverageSourceParameters,
			IssueTgaParameters issueTgaParameters) throws StorageException {
		// The permission check runs before the query, so a forbidden request does no query or
		// assessment work.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		Collection<AssessedTgaData> dataPerIssue = processIssueQuery(getServiceInfo(), query, coverageSourceParameters,
				issueTgaParameters);

		CounterSet<ETestGapState> totalStateCount = new CounterSet<>();
		// Counts are summed state by state across issues. Example: issue A with state X 2 and
		// state Y 1, plus issue B with state Y 3, gives X 2 and Y 4. A query matching no issues
		// yields an empty counter set.
		dataPerIssue.forEach(assessedData -> totalStateCount.add(TgaAggregationUtils.countStates(assessedData)));

		return new TgaSummary(totalStateCount);
	}

	/** Fetches the TGA data by running an issue query. */
	private static Collection<AssessedTgaData> processIssueQuery(ISolmeRioServiceInfo serviceInfo, String issueQuery,
			CoverageSourceParameterBase coverageSourceParameters, IssueTgaParameters issueTgaParameters)
					throws StorageException {
		List<String> issueIds;
		try {
			// The query runs against the current project and global storage as the current user.
			// Parse and compile errors become HTTP 400, with the error message included.
			issueIds = IssueMetricQueryUtils.runIssueQueryNow(issueQuery, serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}

		// The mapping cache is built once from the full id list and passed to every per-issue
		// request in the loop below.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(serviceInfo, issueIds);

		Collection<AssessedTgaData> data = new ArrayList<>();
		// One request is made per returned id, in query order, so the collection holds exactly one
		// entry per id, duplicates included.
		for (String issueId : issueIds) {
			TgaIssueRequest request = TgaIssueRequest.createRequest(issueId, coverageSourceParameters,
					issueTgaParameters, serviceInfo, mappingIndexCache);
			AssessedTgaData assessedData = request.fetchAndAssessData();
			data.add(assessedData);
		}
		return data;
	}

}
