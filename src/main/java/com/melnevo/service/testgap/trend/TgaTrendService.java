/*
 * Serves a test gap trend for a time interval over GET and POST. It fully assesses the data at the
 * baseline, then walks the branch's commit history up to the end timestamp and updates one
 * TgaTrendDataCache step by step. Commits whose repository identifier is "external analysis" mark
 * newly covered methods. Every other commit re-assesses only the files it touched. After the
 * baseline and after each commit, the cache's state counts become one MetricTrendEntry. For
 * architecture path requests, the path prefix goes to an adjuster that filters and extends the
 * files and methods being updated.
 */
package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.TgaFileListRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Tga Trend Service for getting trend data of test gaps
 */
@Path("api/projects/{project}/test-gaps/trend")
public class TgaTrendService extends CrossAnnotationServiceBase {

	/**
	 * Used only to report commits in the history that have no repository log entry.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * GET variant, which reads the coverage source from query parameters. Both endpoints hand off
	 * to processTgaTrendRequest, which holds all the logic.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap trend", description = "Calculates test gap trends. Does not support issue requests.", responses = {
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") }, tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTrendEntry> getTgaTrend(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters) throws StorageException {
		return processTgaTrendRequest(timeIntervalParameters, tgaRequestParameters, coverageSourceParameters);
	}

	@POST
	@Operation(summary = "Get test gap trend", description = "Calculates test gap trends. Does not support issue requests.", responses = {
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") }, tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTrendEntry> postTgaTrend(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters) throws StorageException {
		return processTgaTrendRequest(timeIntervalParameters, tgaRequestParameters, coverageSourceParameters);
	}

	private List<MetricTrendEntry> processTgaTrendRequest(TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, CoverageSourceParameterBase coverageSourceParameters) throws StorageException {
		// The cross annotation permission check runs before any index is opened or any request is
		// built.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = openProjectIndex(NewlyCoveredMethodsIndex.class, null);

		// The root request supplies the baseline timestamp, the end commit, the partitions, the
		// path prefix and the execution-only or churn mode used by every later step.
		TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				getServiceInfo());

		String sourcePathPrefix = request.getPathPrefix();

		// This one cache is shared by the architecture adjuster and buildTrend, so both see the
		// same evolving state.
		TgaTrendDataCache trendDataCache = new TgaTrendDataCache();
		// By default no architecture adjustment is made; only architecture path requests replace
		// this.
		IArchitectureTgaTrendAdjuster architectureAdjuster = new NoOpArchitectureTgaTrendAdjuster();
		if (request.isArchitecturePathRequest()) {
			// The architecture path is handed to the adjuster, so the touched files calculator
			// below gets an empty prefix instead.
			architectureAdjuster = handleArchitectureRequest(sourcePathPrefix, trendDataCache, request);
			sourcePathPrefix = "";
		}

		TouchedFilesCalculator touchedFilesCalculator = new TouchedFilesCalculator(newlyCoveredMethodsIndex, logFileIndex,
				request.getPartitions(), sourcePathPrefix);
		return gatherAllRelevantCommitsAndBuildTrend(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters, trendDataCache,
				touchedFilesCalculator, architectureAdjuster, request);
	}

	/**
	 * Opens the architecture mapping index as it was at the branch and timestamp of the request's
	 * index access commit.
	 */
	private IArchitectureTgaTrendAdjuster handleArchitectureRequest(String sourcePathPrefix, TgaTrendDataCache trendDataCache,
			TgaPathRequest rootRequest) throws StorageException {
		CommitDescriptor indexAccessCommit = rootRequest.getIndexAccessCommit();
		HistoryAccessOption readAccess = HistoryAccessOption.readTimestamp(indexAccessCommit.getBranchName(),
				indexAccessCommit.getTimestamp());
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
				readAccess);
		return new ArchitectureTgaTrendAdjuster(sourcePathPrefix, architectureMappingIndex, trendDataCache);
	}

	/**
	 * Build the list of relevant commits for the trend. This includes all external analysis commits between the baseline timestamp and the
	 * end timestamp (either max now or the actual end timestamp).
	 */
	private List<MetricTrendEntry> gatherAllRelevantCommitsAndBuildTrend(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			TgaTrendDataCache trendDataCache, TouchedFilesCalculator touchedFilesCalculator,
			IArchitectureTgaTrendAdjuster architectureAdjuster, TgaPathRequest rootRequest) throws StorageException {

		// The trend ends at the index access commit, or at the current time when that is the head
		// commit.
		long endTimestamp = rootRequest.getIndexAccessCommit().getTimestamp();
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();

		if (rootRequest.getIndexAccessCommit().isHeadCommit()) {
			endTimestamp = DateUtils.getNow().getTime();
		}

		// Each commit is paired with whether it is an external analysis commit, which decides how
		// updateCacheWithCommitDelta treats it.
		PairList<CommitDescriptor, Boolean> commitsWithIsExternalCommitInfo = getCommitsOnBranchWithExternalInfo(
				rootRequest.getBaselineTimestamp(), endTimestamp, branchName);

		return buildTrend(commitsWithIsExternalCommitInfo, endTimestamp, coverageParameters, timeIntervalParameters, tgaRequestParameters,
				trendDataCache, touchedFilesCalculator, architectureAdjuster, rootRequest);
	}

	private PairList<CommitDescriptor, Boolean> getCommitsOnBranchWithExternalInfo(long baselineTimestamp, long endTimestamp,
			String branchName) throws StorageException {
		// Anchors the history at the latest actual commit at or before the end timestamp. If there
		// is none, the empty list makes buildTrend emit only a baseline entry and an end entry.
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		Optional<CommitDescriptor> firstCommitResult = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
				new CommitDescriptor(branchName, endTimestamp), 0);
		if (!firstCommitResult.isPresent()) {
			return PairList.emptyPairList();
		}
		List<CommitDescriptor> history = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(firstCommitResult.get(),
				baselineTimestamp);

		// Reversed so that buildTrend applies commit deltas starting from the baseline side of the
		// history.
		history = CollectionUtils.reverse(history);

		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// The entries are read back by position, so index i of logEntries belongs to
		// history.get(i).
		List<RepositoryLogEntry> logEntries = logIndex.getEntries(history);

		List<RepositoryLogEntry> sanitizedLogEntries = new ArrayList<>();

		// A commit without a log entry is logged and dropped, so it gets neither a cache update
		// nor a trend entry.
		for (int i = 0; i < logEntries.size(); i++) {
			if (logEntries.get(i) != null) {
				sanitizedLogEntries.add(logEntries.get(i));
			} else {
				LOGGER.error("Did not find log entry for commit: " + history.get(i));
			}
		}

		// True marks a coverage upload (repository identifier "external analysis"); false marks a
		// code commit.
		return sanitizedLogEntries.stream().map(
				logEntry -> new Pair<>(logEntry.getCommit(), logEntry.getRepositoryIdentifier().equals("external analysis")))
				.collect(PairList.toPairList());
	}

	private List<MetricTrendEntry> buildTrend(PairList<CommitDescriptor, Boolean> commitsWithIsExternalCommitInfo, long endTimestamp,
			CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, TgaTrendDataCache trendDataCache, TouchedFilesCalculator touchedFilesCalculator,
			IArchitectureTgaTrendAdjuster architectureAdjuster, TgaPathRequest rootRequest) throws StorageException {

		String branchName = rootRequest.getIndexAccessCommit().getBranchName();

		// The baseline commit takes its branch from the first commit in the list, not from the
		// requested branch, whenever that list is non-empty.
		if (!commitsWithIsExternalCommitInfo.isEmpty()) {
			branchName = commitsWithIsExternalCommitInfo.getFirst(0).getBranchName();
		}
		CommitDescriptor baselineCommit = new CommitDescriptor(branchName, rootRequest.getBaselineTimestamp());
		TgaPathRequest baselineRequest = TgaPathRequest.createRequest(baselineCommit, coverageParameters, timeIntervalParameters,
				tgaRequestParameters, getServiceInfo());

		// This is the only full assessment; every later step re-assesses just a subset of files.
		AssessedTgaData baselineData = baselineRequest.fetchAndAssessData();

		trendDataCache.addData(baselineData);

		List<MetricTrendEntry> trend = new ArrayList<>();

		// The first entry reflects only the baseline data in the cache.
		addTrendEntry(trend, rootRequest.getBaselineTimestamp(), trendDataCache, rootRequest);

		// The update must come before the entry, because addTrendEntry counts whatever the cache
		// holds at that moment.
		for (Pair<CommitDescriptor, Boolean> commitAndIsExternalCommitInfo : commitsWithIsExternalCommitInfo) {
			updateCacheWithCommitDelta(commitAndIsExternalCommitInfo, coverageParameters, timeIntervalParameters, trendDataCache,
					touchedFilesCalculator, architectureAdjuster, rootRequest);

			addTrendEntry(trend, commitAndIsExternalCommitInfo.getFirst().getTimestamp(), trendDataCache, rootRequest);
		}

		// Adds a closing entry only when the last commit lies before the end. Example: last commit
		// at 1000 and end 1500 gives an extra entry at 1500; a last commit at 1500 gives none. An
		// empty list always gets one.
		if (commitsWithIsExternalCommitInfo.isEmpty()
				|| commitsWithIsExternalCommitInfo.getFirst(commitsWithIsExternalCommitInfo.size() - 1).getTimestamp() < endTimestamp) {
			addTrendEntry(trend, endTimestamp, trendDataCache, rootRequest);
		}

		return trend;
	}

	/**
	 * Turns the cache's current state counts into one entry whose values follow the order of the
	 * chosen state list.
	 */
	private static void addTrendEntry(List<MetricTrendEntry> trend, long timestamp, TgaTrendDataCache trendDataCache,
			TgaPathRequest rootRequest) {
		// Execution-only mode is checked first, so it wins over churn mode when both are set.
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;

		if (rootRequest.isExecutionOnly()) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		} else if (rootRequest.isChurn()) {
			allStates = ETestGapState.CHURN_TEST_GAP_TREE_MAP_STATES;
		}

		CounterSet<ETestGapState> states = trendDataCache.countStates();
		Object[] values = new Object[allStates.size()];
		for (int i = 0; i < allStates.size(); i++) {
			values[i] = states.getValue(allStates.get(i));
		}

		trend.add(new MetricTrendEntry(timestamp, values));
	}

	private void updateCacheWithCommitDelta(Pair<CommitDescriptor, Boolean> commitWithExternalCommitInfo,
			CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaTrendDataCache trendDataCache, TouchedFilesCalculator touchedFilesCalculator,
			IArchitectureTgaTrendAdjuster architectureAdjuster, TgaPathRequest rootRequest) throws StorageException {

		// Coverage commits keep this empty list, so for them only the architecture adjuster can
		// add files to re-assess.
		List<String> filesThatNeedToBeRecalculated = CollectionUtils.emptyList();
		if (commitWithExternalCommitInfo.getSecond()) {
			// The methods newly covered by this coverage commit are first passed through the
			// adjuster, which may remove ones needing no update.
			Set<MethodLocation> newlyCoveredMethods = touchedFilesCalculator
					.calculateNewlyCoveredMethodsForCoverageCommit(commitWithExternalCommitInfo.getFirst());
			newlyCoveredMethods = architectureAdjuster.filterTouchedMethodsThatNeedNoUpdate(newlyCoveredMethods);
			// Covered methods become TESTED_CHURN, or EXECUTED in execution-only mode, so that the
			// state appears in the state list addTrendEntry uses.
			ETestGapState coveredState = ETestGapState.TESTED_CHURN;
			if (rootRequest.isExecutionOnly()) {
				coveredState = ETestGapState.EXECUTED;
			}
			trendDataCache.methodsHaveBeenCovered(newlyCoveredMethods, coveredState);
		} else {
			// A code commit does not change coverage directly; its touched files are recomputed
			// instead.
			filesThatNeedToBeRecalculated = touchedFilesCalculator.calculateTouchedFilesForCodeCommit(commitWithExternalCommitInfo.getFirst());
		}

		// Runs for both commit kinds, so architecture changes can add files to re-assess even for
		// a coverage commit.
		filesThatNeedToBeRecalculated = architectureAdjuster.adjustFilesThatNeedToBeRecalculated(filesThatNeedToBeRecalculated);
		architectureAdjuster.invalidateFilesRemovedFromTheArchitecture();

		// Re-assesses only the listed files at this commit, using the same coverage source and
		// time interval as the root request.
		ITgaRequest request = TgaFileListRequest.createRequest(filesThatNeedToBeRecalculated, commitWithExternalCommitInfo.getFirst(),
				coverageParameters, timeIntervalParameters, getServiceInfo());
		AssessedTgaData assessedData = request.createAssessor().assess(request.fetchUnassessedData());
		// The old data for these files is invalidated before the fresh assessment is added, so
		// each file's methods are counted only once.
		trendDataCache.invalidateFiles(filesThatNeedToBeRecalculated);
		trendDataCache.addData(assessedData);
	}
}
