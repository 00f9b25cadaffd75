/*
 * Serves a REST endpoint that builds a treemap of how often files changed between two commits of a
 * project. The request's time range yields start and end commits. Commits in between are narrowed
 * to those whose log entries are tagged as code commits or architecture changes, and per-path
 * change counts are gathered from the repository log file index. Those counts, metric directory
 * indexes read at the start and end timestamps, the metric schema and the area metric index feed a
 * ChangeTreeMapBuilder, and the resulting tree is laid out into the requested rectangle. Paths
 * recognized as architecture artifacts take a separate counting route that maps file paths onto
 * treemap paths.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.metrics.treemap.builder.ChangeTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.shared.TreemapDimensionQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that deals with delta analysis related tree maps.
 */
@Path("api/projects/{project}/change-treemap")
public class ChangeTreeMapService extends DeltaAnalysisServiceBase {

	/**
	 * Creates a treemap based on the amount of changes between two timestamps.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get change treemap", description = "Retrieves a treemap of change frequencies.", tags = {
			"Delta"}, responses = {
			@ApiResponse(responseCode = "400", description = "Value for the area metric parameter must be positive."),
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.")})
	public TreeMapNode getChangeTreemap(
			@Parameter(description = "The index for the metric used to determine the area of the displayed nodes.")
			@QueryParam("area-metric")
			int areaMetric, @BeanParam TreemapDimensionQueryOptions treemapDimensions,
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters)
			throws StorageException {
		// The time range is resolved before the area metric is checked, so any error raised while
		// building it takes precedence over the area-metric check.
		TimeRangeResourceServiceBase.TimeRange range = createTimeRange(timeRangeParameters);
		// Zero is accepted; only negative indexes are rejected with a 400 response.
		if (areaMetric < 0) {
			throw new BadRequestException(
					"Value " + areaMetric + " for parameter " + "area-metric"
							+ " must be positive");
		}

		CommitDescriptor start = range.getStart();
		CommitDescriptor end = range.getEnd();

		UniformPath uniformPath = timeRangeParameters.getUniformPath();

		// Only the change count query gets the end commit with an incremented timestamp; both
		// metric index reads below use the unmodified end commit.
		Map<String, Integer> changeCount = getChangeCount(start, end.cloneWithIncrementedTimestamp(),
				uniformPath);

		// Each index is read at its own commit's branch and timestamp, so the builder receives the
		// metric state at both ends of the range.
		MetricDirectoryIndex startMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, start);
		MetricDirectoryIndex endMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, end);

		// The schema is looked up for the same path string that is later passed to buildTreeMap,
		// and the change counts are keyed by uniform path or, for architecture paths, by mapped
		// treemap path.
		ChangeTreeMapBuilder changeTreeMapBuilder = new ChangeTreeMapBuilder(startMetricDirectoryIndex,
				endMetricDirectoryIndex, ResourceServiceUtils
				.getMetricDirectorySchema(uniformPath.toString(), getProjectStorageSystem()), areaMetric,
				changeCount);

		TreeMapNode rootNode;
		try {
			// A builder failure is wrapped as a 500 error, so the layout step is reached only with
			// a fully built tree.
			rootNode = changeTreeMapBuilder.buildTreeMap(uniformPath.toString());
		} catch (TreeMapBuilderException e) {
			throw new InternalServerErrorException("Exception during creation of treemap.", e);
		}
		// Layout runs after the whole tree exists because it distributes the requested rectangle
		// over the finished node hierarchy.
		new MixedTreeMapAlgorithm().layout(rootNode, treemapDimensions.getRectangle());
		return rootNode;

	}

	/**
	 * Open metrics index.
	 */
	private MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath, CommitDescriptor commit)
			throws StorageException {
		// The history option pins the read to the commit's branch and timestamp rather than the
		// latest state.
		return ResourceServiceUtils.openMetricDirectoryIndex(uniformPath.toString(),
				getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(),
						commit.getTimestamp()));
	}

	/**
	 * Determines the number of changes per file between the given start and end commits.
	 */
	private Map<String, Integer> getChangeCount(CommitDescriptor start, CommitDescriptor end, UniformPath path) throws
			StorageException {

		String uniformPath = path.toString();
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(
				getProjectStorageSystem());
		// Filtering happens before the architecture check, so both counting routes see the same
		// reduced commit list.
		List<CommitDescriptor> commits = filterCommits(getRelevantCommits(start, end, uniformPath));

		// For architecture artifact paths, counts are keyed by paths inside the treemap instead of
		// by file paths.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getChangeCountforArchitecturePath(end, uniformPath, logFileIndex, commits);
		}

		// Each log file entry returned for the filtered commits adds one to its path's counter;
		// for example, three entries for the same file yield a count of 3 for that path.
		CounterSet<String> result = new CounterSet<>();
		for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommitsAndPath(commits, uniformPath)) {
			result.inc(entry.getUniformPath());
		}
		return result.toMap();
	}

	/** Filter for code-affecting or architecture-changing commits. */
	private List<CommitDescriptor> filterCommits(List<CommitDescriptor> commits)
			throws StorageException {
		// The log index is opened with a null history option, unlike the mapping index, which is
		// read at the end commit's timestamp.
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		List<RepositoryLogEntry> repositoryLogEntries = repositoryLogIndex.getEntries(commits);
		// Entries that fail the predicate are dropped, and each remaining entry is reduced to its
		// commit descriptor.
		return CollectionUtils.filterAndMap(repositoryLogEntries, ChangeTreeMapService::isCodeOrArchitectureChange,
				CommitAssociatedObjectBase::getCommit);
	}

	/**
	 * A null set of commit types counts as no match; either of the two types alone is enough to
	 * keep the commit.
	 */
	private static boolean isCodeOrArchitectureChange(RepositoryLogEntry logEntry) {
		EnumSet<ECommitType> commitTypes = logEntry.getCommitTypes();
		return commitTypes != null && (commitTypes.contains(ECommitType.CODE_COMMIT)
				|| commitTypes.contains(ECommitType.ARCHITECTURE_CHANGE));
	}

	private Map<String, Integer> getChangeCountforArchitecturePath(CommitDescriptor end, String uniformPath,
			RepositoryLogFileIndex logFileIndex, List<CommitDescriptor> commits)
			throws StorageException {
		// The mapping index is read at the end commit, so the mapping reflects the architecture as
		// it stood at the end of the range.
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		// Maps each file uniform path to the path of the treemap node it belongs to under the
		// requested architecture path.
		Map<String, String> uniformPathToPathInTreemap = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				uniformPath);

		CounterSet<String> result = new CounterSet<>();
		// Entries are fetched for all paths of the commits; files without a mapping are skipped.
		// Files sharing a target accumulate, so two mapped files changed once each give their
		// shared node a count of 2.
		for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommits(commits)) {
			if (uniformPathToPathInTreemap.containsKey(entry.getUniformPath())) {
				result.inc(uniformPathToPathInTreemap.get(entry.getUniformPath()));
			}
		}
		return result.toMap();
	}

}
