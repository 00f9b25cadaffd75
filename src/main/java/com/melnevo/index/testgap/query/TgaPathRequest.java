package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.MethodAssessment;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A test gap request for the methods below a uniform path. A method is added or changed if its content at the end
 * differs from the baseline (methods are matched by file, name and position among methods of that name); it is
 * tested if its version at the end was executed, in one of the partitions or cross-annotation projects, between
 * baseline and end.
 */
public class TgaPathRequest implements ITgaRequest {

	/** The message of a request for execution over a time span. */
	private static final String EXECUTION_TIMESPAN_MESSAGE = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal.";

	/** The storage system of the project. */
	private final CommitResolvingStorageSystem storage;

	/** The storage systems of the cross-annotation projects. */
	private final List<CommitResolvingStorageSystem> crossAnnotationStorages;

	/** The baseline time. */
	private final long baselineTimestamp;

	/** The end commit. */
	private final CommitDescriptor endCommit;

	/** The uniform path prefix. */
	private final String pathPrefix;

	/** Whether only execution is of interest. */
	private final boolean executionOnly;

	/** The partitions of the project. */
	private final List<String> partitions;

	/** Constructor. */
	private TgaPathRequest(CommitResolvingStorageSystem storage,
			List<CommitResolvingStorageSystem> crossAnnotationStorages, long baselineTimestamp,
			CommitDescriptor endCommit, String pathPrefix, boolean executionOnly, List<String> partitions) {
		this.storage = storage;
		this.crossAnnotationStorages = crossAnnotationStorages;
		this.baselineTimestamp = baselineTimestamp;
		this.endCommit = endCommit;
		this.pathPrefix = pathPrefix;
		this.executionOnly = executionOnly;
		this.partitions = partitions;
	}

	/**
	 * Creates the request for the project of the service info.
	 *
	 * @throws IllegalArgumentException
	 *             if only execution is requested over a time span.
	 */
	public static TgaPathRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		CommitResolvingStorageSystem storage = serviceInfo.getIndexLayer()
				.openProjectStorageSystem(serviceInfo.getProjectId());
		CommitDescriptor endCommit = timeIntervalParameters
				.resolveEndCommit(() -> storage.openProjectIndex(CommitDescriptorIndex.class, null));
		long baselineTimestamp = timeIntervalParameters
				.resolveBaselineCommit(() -> storage.openProjectIndex(CommitDescriptorIndex.class, null)).getTimestamp();
		if (tgaRequestParameters.isExecutionOnly() && baselineTimestamp != endCommit.getTimestamp()) {
			throw new IllegalArgumentException(EXECUTION_TIMESPAN_MESSAGE);
		}
		List<String> partitions = coverageParameters.getPartitions(storage.openProjectIndex(
				MethodLastTestedIndex.class, HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
						endCommit.getTimestamp())));
		List<CommitResolvingStorageSystem> crossAnnotationStorages = new ArrayList<>();
		for (String project : coverageParameters.getCrossAnnotationProjects(
				serviceInfo.getIndexLayer().openGlobalIndex(ProjectIndex.class))) {
			crossAnnotationStorages.add(serviceInfo.getIndexLayer().openProjectStorageSystem(project));
		}
		return new TgaPathRequest(storage, crossAnnotationStorages, baselineTimestamp, endCommit,
				tgaRequestParameters.getUniformPath(), tgaRequestParameters.isExecutionOnly(), partitions);
	}

	/** {@inheritDoc} */
	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException {
		String branch = endCommit.getBranchName();
		PairList<String, List<MethodInfo>> endMethods = storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(branch, endCommit.getTimestamp())).getMethodsStartingWith(pathPrefix);
		MethodInfoIndex baselineIndex = storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(branch, baselineTimestamp));
		List<MethodLastTestedIndex> coverageIndexes = new ArrayList<>();
		HistoryAccessOption endOption = HistoryAccessOption.readTimestamp(branch, endCommit.getTimestamp());
		coverageIndexes.add(storage.openProjectIndex(MethodLastTestedIndex.class, endOption));
		for (CommitResolvingStorageSystem crossAnnotationStorage : crossAnnotationStorages) {
			coverageIndexes.add(crossAnnotationStorage.openProjectIndex(MethodLastTestedIndex.class, endOption));
		}

		List<AssessedMethodData> result = new ArrayList<>();
		for (int i = 0; i < endMethods.size(); i++) {
			String uniformPath = endMethods.getFirst(i);
			if (!isBelowPrefix(uniformPath)) {
				continue;
			}
			Map<String, String> baselineHashes = keyByNameAndPosition(baselineIndex.getMethods(uniformPath));
			Map<String, Integer> seen = new HashMap<>();
			for (MethodInfo method : endMethods.getSecond(i)) {
				String key = method.getName() + "#" + seen.merge(method.getName(), 1, Integer::sum);
				String baselineHash = baselineHashes.get(key);
				ETestGapState churnState = ETestGapState.UNCHANGED;
				if (baselineHash == null) {
					churnState = ETestGapState.UNTESTED_ADDITION;
				} else if (!baselineHash.equals(method.getContentHash())) {
					churnState = ETestGapState.UNTESTED_CHANGE;
				}
				boolean executed = isExecuted(coverageIndexes, uniformPath, method.getContentHash());
				ETestGapState testGapState = churnState;
				if (executed && churnState != ETestGapState.UNCHANGED) {
					testGapState = ETestGapState.TESTED_CHURN;
				}
				ETestGapState executionState = executed ? ETestGapState.EXECUTED : ETestGapState.NOT_EXECUTED;
				result.add(new AssessedMethodData(new MethodLocation(uniformPath, method.getRegion()), method.getName(),
						new MethodAssessment(testGapState, executionState, churnState), executionOnly));
			}
		}
		return new AssessedTgaData(result);
	}

	/** Returns whether the path is the prefix or below it (as a folder). */
	private boolean isBelowPrefix(String uniformPath) {
		return pathPrefix.isEmpty() || pathPrefix.endsWith("/") || uniformPath.equals(pathPrefix)
				|| uniformPath.startsWith(pathPrefix + "/");
	}

	/** Returns the content hashes of the methods by name and position among the methods of that name. */
	private static Map<String, String> keyByNameAndPosition(List<MethodInfo> methods) {
		Map<String, String> result = new HashMap<>();
		Map<String, Integer> seen = new HashMap<>();
		for (MethodInfo method : methods) {
			result.put(method.getName() + "#" + seen.merge(method.getName(), 1, Integer::sum),
					method.getContentHash());
		}
		return result;
	}

	/**
	 * Returns whether the method version was executed in the interval: between baseline and end, or for execution
	 * only at any time up to the end. Only the requested partitions count in this project; all partitions of
	 * cross-annotation projects count.
	 */
	private boolean isExecuted(List<MethodLastTestedIndex> coverageIndexes, String uniformPath, String contentHash)
			throws StorageException {
		long start = executionOnly ? Long.MIN_VALUE : baselineTimestamp;
		for (int i = 0; i < coverageIndexes.size(); i++) {
			MethodLastTestedIndex index = coverageIndexes.get(i);
			List<String> sources = i == 0 ? partitions : index.getPartitions();
			for (String partition : sources) {
				for (long timestamp : index.getExecutionTimestamps(partition, uniformPath, contentHash)) {
					if (timestamp >= start && timestamp <= endCommit.getTimestamp()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return endCommit;
	}

	/** {@inheritDoc} */
	@Override
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getPartitions() {
		return partitions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (pathPrefix.isEmpty()) {
			return "whole project";
		}
		return pathPrefix;
	}
}
