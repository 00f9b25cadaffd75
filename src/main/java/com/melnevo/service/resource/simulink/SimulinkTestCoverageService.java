/*
 * Returns the derived test coverage info for a Simulink element, but only when at least one
 * coverage partition holds line coverage for that element's source files. Otherwise the response
 * body is a serialized null. The request lists the coverage partitions, resolves the target to a
 * unique architecture path, reads its derived coverage info, and keeps only the partitions with
 * non-null line coverage for its distinct source paths. Before the info is serialized, its
 * timestamp is replaced by the oldest last-update time among those partitions.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the {@link DerivedTestCoverageInfo} for a Simulink element.
 */
@ASolmeRioService(id = "simulink-test-coverage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
public class SimulinkTestCoverageService extends AnalysisAwareQueryBasedCachingService {

	/** Returns partitions of the given {@link List} that contain coverage for any of the given source paths. */
	private static List<String> getPartitionsContainingCoverage(List<String> partitions,
			LineCoverageIndex lineCoverageIndex, List<String> sourcePaths) throws StorageException {
		// A partition is kept when at least one of the coverage infos returned for the source
		// paths is non-null. Partition order is preserved.
		List<String> partitionsContainingCoverage = new ArrayList<>();
		for (String partition : partitions) {
			List<LineCoverageInfo> partitionCoverageInfos = lineCoverageIndex
					.getCoverageInfos(partition, sourcePaths).stream()
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			if (partitionCoverageInfos.isEmpty()) {
				continue;
			}

			partitionsContainingCoverage.add(partition);
		}
		return partitionsContainingCoverage;
	}

	/** Set the {@link DerivedTestCoverageInfo#getTimestamp()} to the oldest partition. */
	private void fixTimestamp(HistoryAccessOption historyAccessOption, DerivedTestCoverageInfo testCoverageInfo,
			List<String> partitionsContainingCoverage) throws StorageException {
		// The last-update index is read at the request's history option. Null entries are skipped,
		// so values [1000, null, 800] give 800. If every entry is null, the timestamp becomes
		// Long.MAX_VALUE.
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		long oldestTimestamp = partitionLastUpdateIndex.getValues(partitionsContainingCoverage).stream()
				.filter(Objects::nonNull).mapToLong(x -> x).min().orElse(Long.MAX_VALUE);
		testCoverageInfo.setTimestamp(oldestTimestamp);
	}

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// The partition list is read with a null history option, not the request's, so it does not
		// depend on the t parameter.
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);
		List<String> partitions = externalAnalysisPartitionIndex.getCoveragePartitions();
		// Without any coverage partition, nothing else is looked up and a serialized null is
		// returned. The unresolved-path, missing-info and no-coverage cases below end the same
		// way.
		if (partitions.isEmpty()) {
			return serializeObjectToHttp(null, query);
		}

		DerivedTestCoverageIndex testCoverageIndex = openProjectIndex(DerivedTestCoverageIndex.class,
				historyAccessOption);
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		if (!resolvedPath.isPresent()) {
			return serializeObjectToHttp(null, query);
		}
		DerivedTestCoverageInfo testCoverageInfo = testCoverageIndex.getValue(resolvedPath.get());
		if (testCoverageInfo == null) {
			return serializeObjectToHttp(null, query);
		}

		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
		// Duplicate source paths are removed so that each partition is queried for each file only
		// once.
		List<String> sourcePaths = testCoverageInfo.getSourceUniformPathAsStream().distinct()
				.collect(Collectors.toList());
		List<String> partitionsContainingCoverage = getPartitionsContainingCoverage(partitions, lineCoverageIndex,
				sourcePaths);
		if (partitionsContainingCoverage.isEmpty()) {
			return serializeObjectToHttp(null, query);
		}

		// Runs only when at least one partition has coverage, and it overwrites the timestamp on
		// the info object just read, before that object is serialized.
		fixTimestamp(historyAccessOption, testCoverageInfo, partitionsContainingCoverage);
		return serializeObjectToHttp(testCoverageInfo, query);
	}
}
