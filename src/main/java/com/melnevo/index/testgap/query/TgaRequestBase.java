/*
 * Base of all test gap requests. It compares each requested method at the end commit with the
 * baseline to find its churn state. It then checks whether that exact version was executed in the
 * interval, in this project's chosen partitions or in any partition of a cross-annotation project.
 * Both constructors open the project storage, fix the interval, and then open the coverage sources
 * in that order. Subclasses only choose the methods, through fetchMethods. The fetch methods build
 * unassessed per-method data, which the assessor rates.
 */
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
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.assessment.UnassessedTgaData;
import com.melnevo.index.testgap.assessment.UnassessedTgaData.UnassessedMethodData;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A test gap request for the methods of some files. A method is added or changed if its content at the end differs
 * from the baseline (methods are matched by file, name and position among methods of that name); it is executed if
 * its version at the end was executed, in one of the partitions or cross-annotation projects, between baseline and
 * end (for execution only: at any time up to the end).
 */
public abstract class TgaRequestBase implements ITgaRequest {

	/** The storage system of the project. */
	protected final CommitResolvingStorageSystem storage;

	/** The storage systems of the cross-annotation projects. */
	private final List<CommitResolvingStorageSystem> crossAnnotationStorages = new ArrayList<>();

	/** The projects whose coverage is also considered. */
	private final List<String> crossAnnotationProjects = new ArrayList<>();

	/** The baseline time. */
	protected final long baselineTimestamp;

	/** The end commit. */
	protected final CommitDescriptor endCommit;

	/** Whether only execution is of interest. */
	protected final boolean executionOnly;

	/** Whether only churn is of interest. */
	protected final boolean churn;

	/** The partitions of the project. */
	private final List<String> partitions;

	/** Constructor: the interval ends at the given commit, or at the end of the parameters if it is null. */
	protected TgaRequestBase(CommitDescriptor endCommit, CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, boolean executionOnly, boolean churn,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The storage is opened first, because the lambdas that resolve the commits below read
		// from it.
		this.storage = serviceInfo.getIndexLayer().openProjectStorageSystem(serviceInfo.getProjectId());
		if (endCommit == null) {
			// The commit index is opened only if the interval parameters need it to resolve the
			// end.
			endCommit = timeIntervalParameters
					.resolveEndCommit(() -> storage.openProjectIndex(CommitDescriptorIndex.class, null));
		}
		this.endCommit = endCommit;
		// The baseline is always taken from the interval parameters, also when an end commit is
		// given.
		this.baselineTimestamp = timeIntervalParameters
				.resolveBaselineCommit(() -> storage.openProjectIndex(CommitDescriptorIndex.class, null)).getTimestamp();
		this.executionOnly = executionOnly;
		this.churn = churn;
		// Must run after endCommit is set, because the default partitions are read from the
		// coverage index at that commit.
		this.partitions = openCoverageSources(coverageParameters, serviceInfo);
	}

	/** Constructor of an interval from the baseline time to the given commit. */
	protected TgaRequestBase(CommitDescriptor endCommit, long baselineTimestamp,
			CoverageSourceParameterBase coverageParameters, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		this.storage = serviceInfo.getIndexLayer().openProjectStorageSystem(serviceInfo.getProjectId());
		this.endCommit = endCommit;
		this.baselineTimestamp = baselineTimestamp;
		// This interval form always turns off the execution-only and churn modes.
		this.executionOnly = false;
		this.churn = false;
		this.partitions = openCoverageSources(coverageParameters, serviceInfo);
	}

	/** Opens the storages of the cross-annotation projects and returns the partitions of this project to consider. */
	private List<String> openCoverageSources(CoverageSourceParameterBase coverageParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Aliases are resolved through the global project index, so each storage is opened under
		// the project's real id.
		for (String project : coverageParameters.getCrossAnnotationProjects(
				serviceInfo.getIndexLayer().openGlobalIndex(ProjectIndex.class))) {
			// Storage and id are added together, so both lists stay in step.
			crossAnnotationStorages.add(serviceInfo.getIndexLayer().openProjectStorageSystem(project));
			crossAnnotationProjects.add(project);
		}
		return coverageParameters.getPartitions(storage.openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp())));
	}

	/** Returns the methods at the end commit of the requested files, by uniform path. */
	protected abstract PairList<String, List<MethodInfo>> fetchMethods(MethodInfoIndex endIndex)
			throws StorageException;

	/** {@inheritDoc} */
	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException {
		// The data is fetched in full first and then assessed with the mode flags of this request.
		return createAssessor().assess(fetchUnassessedData());
	}

	/** {@inheritDoc} */
	@Override
	public TgaAssessor createAssessor() {
		return new TgaAssessor(executionOnly, churn);
	}

	/** {@inheritDoc} */
	@Override
	public UnassessedTgaData fetchUnassessedData() throws StorageException {
		String branch = endCommit.getBranchName();
		// The same read option serves the method index and every coverage index, so all of them
		// see the end commit's branch and time.
		HistoryAccessOption endOption = HistoryAccessOption.readTimestamp(branch, endCommit.getTimestamp());
		PairList<String, List<MethodInfo>> endMethods = fetchMethods(
				storage.openProjectIndex(MethodInfoIndex.class, endOption));
		// The baseline is read on the end commit's branch at the baseline time. For an issue
		// request this is just before the first issue commit.
		MethodInfoIndex baselineIndex = storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(branch, baselineTimestamp));
		List<MethodLastTestedIndex> coverageIndexes = new ArrayList<>();
		// This project's index must come first: isExecuted applies the chosen partitions to
		// position 0 only.
		coverageIndexes.add(storage.openProjectIndex(MethodLastTestedIndex.class, endOption));
		for (CommitResolvingStorageSystem crossAnnotationStorage : crossAnnotationStorages) {
			coverageIndexes.add(crossAnnotationStorage.openProjectIndex(MethodLastTestedIndex.class, endOption));
		}

		// Opened without history, so the issues of a commit are looked up as currently recorded.
		RepositoryCommitIssueMappingIndex issueIndex = storage.openProjectIndex(RepositoryCommitIssueMappingIndex.class,
				null);
		List<UnassessedMethodData> result = new ArrayList<>();
		for (int i = 0; i < endMethods.size(); i++) {
			String uniformPath = endMethods.getFirst(i);
			// Methods are matched by name and position among methods of the same name, since a
			// file may hold overloads. Given foo, foo, bar, the keys are foo#1, foo#2 and bar#1.
			Map<String, String> baselineHashes = keyByNameAndPosition(baselineIndex.getMethods(uniformPath));
			// The counter restarts for each file, so positions match those built by
			// keyByNameAndPosition for the same path.
			Map<String, Integer> seen = new HashMap<>();
			for (MethodInfo method : endMethods.getSecond(i)) {
				// merge returns the new count, so the first occurrence of a name gets position 1,
				// the second gets 2, and so on.
				String baselineHash = baselineHashes
						.get(method.getName() + "#" + seen.merge(method.getName(), 1, Integer::sum));
				ETestGapState churnState = ETestGapState.UNCHANGED;
				// No baseline entry means the method is new. For example, a second overload with
				// no match at the baseline has no foo#2 key there.
				if (baselineHash == null) {
					churnState = ETestGapState.UNTESTED_ADDITION;
				} else if (!baselineHash.equals(method.getContentHash())) {
					churnState = ETestGapState.UNTESTED_CHANGE;
				}
				CommitDescriptor lastChange = method.getLastChange();
				// Methods without a known last change get no issue and no timestamp. Otherwise
				// only the first issue linked to that commit is passed on.
				List<String> issues = lastChange == null ? null
						: issueIndex.getIssuesForCommits(List.of(lastChange)).get(0);
				result.add(new UnassessedMethodData(new MethodLocation(uniformPath, method.getRegion()),
						method.getName(), churnState, isExecuted(coverageIndexes, uniformPath, method.getContentHash()),
						lastChange == null ? null : lastChange.getTimestamp(), issues == null ? null : issues.get(0)));
			}
		}
		return new UnassessedTgaData(result);
	}

	/** Returns the content hashes of the methods by name and position among the methods of that name. */
	private static Map<String, String> keyByNameAndPosition(List<MethodInfo> methods) {
		// Keys are built with the same name#position scheme as the lookup in fetchUnassessedData,
		// and that shared scheme keeps the two in step.
		Map<String, String> result = new HashMap<>();
		Map<String, Integer> seen = new HashMap<>();
		for (MethodInfo method : methods) {
			result.put(method.getName() + "#" + seen.merge(method.getName(), 1, Integer::sum),
					method.getContentHash());
		}
		return result;
	}

	/**
	 * Returns whether the method version was executed in the interval. Only the requested partitions count in this
	 * project; all partitions of cross-annotation projects count.
	 */
	private boolean isExecuted(List<MethodLastTestedIndex> coverageIndexes, String uniformPath, String contentHash)
			throws StorageException {
		// In execution-only mode the lower bound is the smallest long, so any run up to the end
		// counts.
		long start = executionOnly ? Long.MIN_VALUE : baselineTimestamp;
		for (int i = 0; i < coverageIndexes.size(); i++) {
			MethodLastTestedIndex index = coverageIndexes.get(i);
			// Position 0 is this project and uses the chosen partitions. Cross-annotation indexes
			// contribute every partition they have.
			for (String partition : i == 0 ? partitions : index.getPartitions()) {
				for (long timestamp : index.getExecutionTimestamps(partition, uniformPath, contentHash)) {
					// Both bounds are inclusive. With a baseline of 100 and an end of 200, runs at
					// 100 and 200 count, one at 99 does not.
					if (timestamp >= start && timestamp <= endCommit.getTimestamp()) {
						// The first matching run ends the search, because one execution is enough.
						return true;
					}
				}
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}

	/** {@inheritDoc} */
	@Override
	public long getBaselineTimestamp() {
		return baselineTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	/** Returns whether only churn is of interest. */
	public boolean isChurn() {
		return churn;
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return endCommit;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getPartitions() {
		return partitions;
	}
}
