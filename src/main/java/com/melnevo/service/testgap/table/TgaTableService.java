/*
 * Serves a table of test gap metrics for a path prefix and each of its sub paths, through a GET
 * and a POST endpoint that differ only in how coverage source parameters arrive. Both delegate to
 * processRequest, which checks cross-annotation permissions, builds one request, fetches and
 * assesses the method data once, then filters it per sub path. Each row holds four values in fixed
 * order: test gap states, number of test gaps, execution states and churn states. Each assessment
 * value counts methods by one assessment state and maps those counts onto traffic-light colors.
 */
package com.melnevo.service.testgap.table;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Endpoint for generating tables of Test Gap Assessment metrics
 */
@Path("api/projects/{project}/test-gaps/metrics")
public class TgaTableService extends CrossAnnotationServiceBase {

	/** Retrieves various test gap metrics for each sub path */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get metric table entries", description = "Retrieves various test gap metrics (e.g., test gap state, number of test gaps, execution state and churn) and returns them in tabular form.", tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TgaTableEntry> getTgaTable(
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
            @BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		return processRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters);
	}

	/** Retrieves various test gap metrics for each sub path */
	@POST
	@Operation(summary = "Get metric table entries", description = "Retrieves various test gap metrics (e.g., test gap state, number of test gaps, execution state and churn) and returns them in tabular form.", tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TgaTableEntry> postTgaTable(
			@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
            @BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		// Same processing as the GET variant; only the coverage source parameters come from form
		// fields.
		return processRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters);
	}

    private List<TgaTableEntry> processRequest(CoverageSourceParameterBase coverageSourceParameters,
            TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
            TgaRequestQueryOptions tgaRequestQueryOptions) throws StorageException {
		// Called before the request is built or any data is fetched.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters, timeIntervalParameters,
                tgaRequestQueryOptions, getServiceInfo());

		// Sub paths are listed at the branch and timestamp of the request's index access commit,
		// so the rows match the state the data is assessed at.
		HistoryAccessOption indexAccess = HistoryAccessOption
				.readTimestamp(request.getIndexAccessCommit().getBranchName(), request.getIndexAccessCommit().getTimestamp());
        List<SinglePathDescriptor> pathDescriptors = MetricTableServiceUtils
                .collectAllSubPaths(request.getPathPrefix(), indexAccess, getProjectStorageSystem());
		// Fetched and assessed once for the whole prefix; each row then filters this single result
		// instead of querying per path.
		AssessedTgaData data = request.fetchAndAssessData();

        List<TgaTableEntry> tgaTableEntries = new ArrayList<>();

		for (SinglePathDescriptor path : pathDescriptors) {
            List<AssessedTgaData.AssessedMethodData> assessedMethods = getMethodsUnderSubpath(path, data, request);

			List<TgaValueEntry> values = new ArrayList<>();

			int testGapCount = TgaAggregationUtils.countTestGaps(assessedMethods);

			// Assessment metrics
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_STATES,
					createTestGapAssessement(assessedMethods)));

			// Numeric metrics
			values.add(new TgaValueEntry(ETgaFigure.NUMBER_OF_TEST_GAPS,
					new TgaNumericValue(testGapCount)));
			values.add(new TgaValueEntry(ETgaFigure.EXECUTION_STATES,
					createExecutionOnlyTestGapAssessement(assessedMethods)));
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_CHURN,
					createChurnGapAssessement(assessedMethods)));

            // Rows keep the order of the descriptors returned by collectAllSubPaths.
            tgaTableEntries.add(new TgaTableEntry(path, values));
		}
        return tgaTableEntries;
	}

    private static List<AssessedTgaData.AssessedMethodData> getMethodsUnderSubpath(SinglePathDescriptor path,
            AssessedTgaData assessedMethodData, TgaPathRequest request) {
        // The row for the prefix itself gets every method unfiltered; other rows keep only methods
        // whose uniform path lies inside that sub path.
        if (path.getUniformPath().equals(request.getPathPrefix())) {
            return assessedMethodData.getMethods();
        } else {

            return CollectionUtils.filter(assessedMethodData.getMethods(),
                    method -> isInSubPath(method.getLocation().getUniformPath(), path.getUniformPath()));
        }
    }

	/**
	 * Untested additions count as red, untested changes as orange and unchanged methods as gray;
	 * green is always null. Other churn states are not counted, so 3 additions, 1 change and 0
	 * unchanged give {ORANGE=1, RED=3}.
	 */
	private static TgaAssessment createChurnGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, method -> method.getAssessment().churnState));

		int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
		int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
		int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);
		return new TgaAssessment(untestedAdditions, untestedChanges, null, unchanged);
	}

	/**
	 * Executed methods count as green and not-executed as gray; red and orange are null, so they
	 * never appear in this value.
	 */
	private static TgaAssessment createExecutionOnlyTestGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, method -> method.getAssessment().executionState));

		return new TgaAssessment(null, null,
				stateCounter.getValue(ETestGapState.EXECUTED),
				stateCounter.getValue(ETestGapState.NOT_EXECUTED));
	}

    /**
     * Uses the same mapping as the churn value plus tested churn as green; any state other than
     * these four is not counted.
     */
    public static TgaAssessment createTestGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, method -> method.getAssessment().testGapState));

		int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
		int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
		int testedChanges = stateCounter.getValue(ETestGapState.TESTED_CHURN);
		int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);
		return new TgaAssessment(untestedAdditions, untestedChanges, testedChanges, unchanged);
	}

	/**
	 * An empty filter matches every path. Otherwise the path must equal the filter or start with
	 * the filter plus the separator, so filter "src" matches "src" and paths below it but not
	 * "srcx".
	 */
	static boolean isInSubPath(String uniformPath, String filterPath) {
		return filterPath.isEmpty() || uniformPath.equals(filterPath)
				|| uniformPath.startsWith(filterPath + UniformPathUtils.SEPARATOR);
	}
}
