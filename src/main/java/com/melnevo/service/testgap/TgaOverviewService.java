/*
 * Reports, for each coverage source, the time span of coverage uploads within a commit interval,
 * limited to a path. The GET and POST endpoints differ only in how coverage source parameters
 * arrive, and both delegate to processRequest. That method resolves the baseline timestamp and the
 * end commit, then returns native partition entries followed by cross-annotation project entries.
 * Both kinds are built by createCoverageSourceInfo from LongSummaryStatistics over upload
 * timestamps, which become first and last timestamps plus commit messages looked up on the end
 * commit's branch. A path filter, either prefix-based or architecture-based, decides which paths
 * count.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns information about the method level coverage partitions and cross-annotation projects.
 */
@Path("api/projects/{project}/test-gaps/overview")
public class TgaOverviewService extends CrossAnnotationServiceBase {

	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get coverage sources", description = "Retrieves information about coverage sources (partitions and cross-annotation projects), "
			+ " respecting the given path.", tags = { "Test Gap Analysis" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CoverageSourceInfo> getCoverageSources(
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		return processRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters);
	}

	/**
	 * this endpoint should only be used if the maximum length of the excepted query parameters exceeds (or might
	 * exceed) the maximum length of a GET request
	 */
	@POST
	@Operation(summary = "Get coverage sources", description = "Retrieves information about coverage sources (partitions and cross-annotation projects), "
			+ " respecting the given path.", tags = { "Test Gap Analysis" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CoverageSourceInfo> postCoverageSources(
			@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		return processRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters);
	}

	private List<CoverageSourceInfo> processRequest(CoverageSourceParameterBase coverageSourceParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		checkCrossAnnotationPermissions(coverageSourceParameters);
		// The baseline is reduced to its timestamp while the end commit is kept whole, because its
		// branch name is needed later for index reads and log lookups.
		long baselineTimestamp = timeIntervalParameters.resolveBaselineCommit(this::openCommitDescriptorIndex)
				.getTimestamp();
		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(this::openCommitDescriptorIndex);
		String pathPrefix = tgaRequestParameters.getUniformPath().toString();

		List<CoverageSourceInfo> resultList = new ArrayList<>();

		// Native partitions come first in the result, then cross-annotation projects, each in the
		// order its helper produces.
		resultList.addAll(getNativeCoverageSources(pathPrefix, baselineTimestamp, endCommit, coverageSourceParameters));
		resultList.addAll(getCrossAnnotatedCoverageSources(pathPrefix, baselineTimestamp, endCommit,
				coverageSourceParameters));

		return resultList;
	}

	private List<CoverageSourceInfo> getNativeCoverageSources(String pathPrefix, long baselineTimestamp,
			CommitDescriptor endCommit, CoverageSourceParameterBase coverageParameters) throws StorageException {
		// The partition list is derived with the method index read at the end commit's branch and
		// timestamp.
		MethodLastTestedIndex testInfoIndex = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));

		List<String> partitions = coverageParameters.getPartitions(testInfoIndex);

		// The delta index gets no read access option; instead, the interval bounds are passed as
		// arguments to the statistics call.
		TestCoverageDeltaIndex index = openProjectIndex(TestCoverageDeltaIndex.class, /* readAccess = */ null);

		Predicate<String> pathFilter = getPathFilter(pathPrefix, endCommit);

		// One call computes statistics for all partitions, keyed by partition name. The loop then
		// reads them back in the order of the partition list.
		Map<String, LongSummaryStatistics> statisticsMap = index.getTestSummaryStatistics(baselineTimestamp,
				endCommit.getTimestamp(), partitions, pathFilter);
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		for (String currentPartition : partitions) {
			LongSummaryStatistics currentSummaryStatistics = statisticsMap.get(currentPartition);
			resultList.add(createCoverageSourceInfo(endCommit, currentSummaryStatistics, currentPartition, false));
		}
		return resultList;
	}

	/**
	 * Architecture artifact paths are resolved through ArchitectureMetricsUtils to a set of source
	 * paths read at the end commit, and the filter tests membership in that set. Any other path is
	 * matched as a plain prefix.
	 */
	private Predicate<String> getPathFilter(String pathPrefix, CommitDescriptor endCommit) throws StorageException {
		Predicate<String> pathFilter;
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
					endCommit.getTimestamp());
			Set<String> architectureFreeSourcePaths = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(
					pathPrefix, getProjectStorageSystem(), historyAccessOption);
			pathFilter = path -> architectureFreeSourcePaths.contains(path);
		} else {
			// A prefix test, so "src/" matches "src/a.java", and an empty prefix matches every
			// path because startsWith("") is always true.
			pathFilter = path -> path.startsWith(pathPrefix);
		}
		return pathFilter;
	}

	private List<CoverageSourceInfo> getCrossAnnotatedCoverageSources(String pathPrefix,
			long baselineTimestamp, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters) throws StorageException {
		// Cross-annotation project names are selected via the global project index.
		// TgaRequestUtils then opens each project's delta index on the index layer, pairing each
		// name with its index.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, /* readAccess = */ null);
		Collection<String> crossAnnotationProjects = coverageParameters.getCrossAnnotationProjects(projectIndex);

		ISolmeRioServiceInfo serviceInfo = getServiceInfo();
		PairList<String, TestCoverageDeltaIndex> crossAnnotationIndexes = TgaRequestUtils
				.getCrossAnnotationIndexes(crossAnnotationProjects, TestCoverageDeltaIndex.class,
						serviceInfo.getIndexLayer());

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// Unlike native partitions, each index yields one statistics object for the whole interval
		// with no partition argument, and the project name becomes the source name. The path
		// filter is rebuilt for every project from the same prefix and end commit.
		for (int i = 0; i < crossAnnotationIndexes.size(); i++) {
			TestCoverageDeltaIndex index = crossAnnotationIndexes.getSecond(i);
			resultList.add(createCoverageSourceInfo(endCommit,
					index.getTestSummaryStatistics(baselineTimestamp,
							endCommit.getTimestamp(), getPathFilter(pathPrefix, endCommit)),
					crossAnnotationIndexes.getFirst(i), true));
		}
		return resultList;
	}

	/**
	 * Turns upload-timestamp statistics into a CoverageSourceInfo. Uploads at 100, 250 and 400
	 * give first 100 and last 400, with messages taken from this project's log entries at those
	 * timestamps on the end commit's branch. With no uploads, both timestamps are -1 and both
	 * messages stay empty.
	 */
	private CoverageSourceInfo createCoverageSourceInfo(CommitDescriptor endCommit,
			LongSummaryStatistics currentSummaryStatistics, String currentPartition, boolean isCrossAnnotationProject)
			throws StorageException {
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, /* readAccess = */ null);
		Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(currentSummaryStatistics);
		long firstTimestamp = minMaxValues.getFirst();
		long lastTimestamp = minMaxValues.getSecond();

		String firstMessage = "";
		String lastMessage = "";

		// Log lookups happen only when something was counted, so the -1 placeholder timestamps are
		// never looked up.
		if (currentSummaryStatistics.getCount() > 0) {
			RepositoryLogEntry logEntryFirst = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), firstTimestamp));
			firstMessage = determineCoverageMessage(logEntryFirst, isCrossAnnotationProject);
			RepositoryLogEntry logEntryLast = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), lastTimestamp));
			lastMessage = determineCoverageMessage(logEntryLast, isCrossAnnotationProject);
		}

		return new CoverageSourceInfo(currentPartition, firstTimestamp, lastTimestamp, isCrossAnnotationProject,
				firstMessage, lastMessage);
	}

	/**
	 * Cross-annotation sources always get a fixed message, whatever the log entry. For native
	 * sources, a missing entry gives a fixed branch message, and otherwise the entry's commit
	 * message is used.
	 */
	private static String determineCoverageMessage(RepositoryLogEntry logEntry, boolean isCrossAnnotationProject) {
		if (isCrossAnnotationProject) {
			return "Upload for other project";
		}
		// the log entry might be missing because there is no upload for the given partition
		// to the given branch but maybe an upload to the same partition on another branch
		if (logEntry == null) {
			return "Upload to other branch";
		}
		return logEntry.getMessage();
	}

	private static Pair<Long, Long> getMinAndMaxValuesFromStatistics(LongSummaryStatistics statistics) {
		// With a count of zero, LongSummaryStatistics reports Long.MAX_VALUE as min and
		// Long.MIN_VALUE as max, so -1 is returned for both instead.
		if (statistics.getCount() == 0L) {
			return new Pair<>(-1L, -1L);
		}
		return new Pair<>(statistics.getMin(), statistics.getMax());
	}

}
