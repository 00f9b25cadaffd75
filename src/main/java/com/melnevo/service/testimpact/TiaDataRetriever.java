package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves data required for TIA (e.g. test execution data, test descriptions,
 * etc.) from the Melnevo project storage for a given test impact request
 */
public class TiaDataRetriever {

	/** partition name used when storing new tests provided by TIA clients */
	private static final String NEW_TESTS_PARTITION = "new_tests_partition";

	private final TiaDataRetrieverOptions requestOptions;

	private final TestDetailsIndex testDetailsIndex;
	private final TestExecutionIndex testExecutionIndex;
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;
	private final ImpactedTestsIndex impactedTestsIndex;
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * only set if request includes a list of tests available for execution
	 */
	private final Map<String, ClusteredTestDetails> testsAvailableForExecution;

	/** Version for when no tests are provided */
	public TiaDataRetriever(TiaDataRetrieverOptions requestOptions,
							CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		// Passing null for the available tests turns off every filter that checks against the
		// client list.
		this(requestOptions, null, projectStorageSystem);
	}

	/** Version for when {@link #testsAvailableForExecution} are provided */
	public TiaDataRetriever(TiaDataRetrieverOptions requestOptions,
			List<ClusteredTestDetails> availableTests,
			CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(requestOptions.getEndCommit());

		this.requestOptions = requestOptions;

		testDetailsIndex = projectStorageSystem.openProjectIndex(TestDetailsIndex.class, historyAccessOption);
		testExecutionIndex = projectStorageSystem.openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		testsToMethodsMapIndex = projectStorageSystem.openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);
		impactedTestsIndex = projectStorageSystem.openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);
		// Unlike the other indexes, the analysis state is opened without the end-commit history
		// option.
		branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);

		testsAvailableForExecution = getTestsAvailableForExecution(availableTests);
	}

	/**
	 * A null list stays null, so "no list" differs from an empty list, which would filter out
	 * every test. Two entries with the same uniform path make toMap throw IllegalStateException.
	 */
	private static Map<String, ClusteredTestDetails> getTestsAvailableForExecution(List<ClusteredTestDetails> clusteredTestDetails) {
		if (clusteredTestDetails == null) {
			return null;
		}
		return clusteredTestDetails.stream().collect(Collectors.toMap(ClusteredTestDetails::getUniformPath, test -> test));
	}

	/**
	 * Get all tests that are "added or modified" and therefore require execution.
	 *
	 * <p>
	 * From the stored data, a test counts as "added or modified" if it changed after the baseline and
	 * has not been executed since that change. If the client provides a set of tests available for
	 * execution, a test from that set is also "added" if it doesn't yet exist in Melnevo and
	 * "modified" if its content changed according to the client.
	 */
	private Collection<PrioritizableTest> getAddedOrModifiedTests() throws StorageException {
		// Database results come first; client-list tests are added after, and equal
		// PrioritizableTests are kept only once.
		Set<PrioritizableTest> result = getAddedOrModifiedTestsFromDatabase();
		if (testsAvailableForExecution != null) {
			result.addAll(getAddedAndModifiedTestsFromList(testsAvailableForExecution, requestOptions.getPartitions()));
		}
		return result;
	}

	private Set<PrioritizableTest> getAddedOrModifiedTestsFromDatabase() throws StorageException {
		Set<PrioritizableTest> result = new HashSet<>();
		for (String partition : requestOptions.getPartitions()) {
			List<TestDetails> relevantTestDetails = testDetailsIndex.getAllTestDetails(partition);
			List<TestExecutionWithPartition> relevantTestExecutions = testExecutionIndex.getTestExecutionsForUniformPaths(partition,
					CollectionUtils.map(relevantTestDetails, TestDetails::toUniformPath));

			// The two lists are paired by position, so the execution lookup must give one entry
			// per test detail in the same order; a null entry means the test was never executed.
			CollectionUtils.forEach(relevantTestDetails, relevantTestExecutions, (testDetails, testExecution) -> {
					// A change at exactly the baseline counts as old; with baseline 1000, a test
					// last changed at 1000 is skipped.
					if (testDetails.getLastChangedTimestamp() <= requestOptions.getResolvedBaselineTimestamp()) {
						return;
					}

					// A test changed after its last executed commit must run again; changed at
					// 1500 but last executed at 1400 means it is added.
					if (testExecution == null || testDetails.getLastChangedTimestamp() > testExecution.getCommit().getTimestamp()) {
						result.add(PrioritizableTest.createForAddedOrModifiedTest(testDetails, partition));
					}
				});
		}
		return result;
	}

	private Set<PrioritizableTest> getAddedAndModifiedTestsFromList(Map<String, ClusteredTestDetails> testPathsAvailableForExecution, Set<String> partitions) throws StorageException {
		List<UniformPath> testUniformPathsAvailableForExecution = CollectionUtils.map(testPathsAvailableForExecution.values(),
				TestDetails::toUniformPath);

		// Paired by position as above; a null entry means Melnevo does not know the test yet, so
		// it counts as added.
		List<TestDetails> alreadyKnownTestDetailsList = testDetailsIndex.getTestDetails(partitions, testUniformPathsAvailableForExecution);

		Set<PrioritizableTest> result = new HashSet<>();
		CollectionUtils.forEach(
				testUniformPathsAvailableForExecution, alreadyKnownTestDetailsList,
				(testUniformPathForExecution, existingTestDetails) -> {
					// The map is keyed by the uniform path string, so the lookup relies on
					// UniformPath.toString matching that key.
					TestDetails testDetailsFromRequest = testPathsAvailableForExecution.get(testUniformPathForExecution.toString());

					if (isAddedOrChangedTest(existingTestDetails, testDetailsFromRequest)) {
						// Tests from the client list always go into NEW_TESTS_PARTITION, whatever
						// partitions were requested.
						result.add(PrioritizableTest.createForAddedOrModifiedTest(testDetailsFromRequest, NEW_TESTS_PARTITION));
					}
				}
		);
		return result;
	}

	private static boolean isAddedOrChangedTest(TestDetails existingTest, TestDetails testFromRequest) {
		// Objects.equals treats two null contents as unchanged.
		return existingTest == null ||
				!Objects.equals(testFromRequest.getContent(), existingTest.getContent());
	}

	/**
	 * get all test that are currently not impacted by any of the
	 * {@link #getImpactedTestsAndCollectMethodsToTest(List)} methods
	 */
	private Collection<PrioritizableTest> getNonImpactedTests(Set<PrioritizableTest> impactedTests) throws StorageException {
		// The non-impacted tests are all stored tests minus the ones already impacted; they are
		// tagged COVERS_OTHER.
		Set<PrioritizableTest> nonImpactedTests = retrieveTestForPrioritization(
				getAllTests(), ETestSelectionReason.COVERS_OTHER);
		nonImpactedTests.removeAll(impactedTests);
		return nonImpactedTests;
	}

	/**
	 * Returns all tests for all requested partitions. In addition, if a set of tests available for
	 * execution was provided, all tests that are not available for execution anymore will be removed
	 * from the result.
	 */
	private List<PartitionAndTest> getAllTests() throws StorageException {
		List<PartitionAndTest> allTests = testsToMethodsMapIndex.getAllTests(requestOptions.getPartitions());

		if (testsAvailableForExecution != null) {
			// Keys are uniform path strings, so a stored test whose path the client did not send
			// is dropped.
			allTests.removeIf(test -> !testsAvailableForExecution.containsKey(test.getUniformPath()));
		}

		return allTests;
	}

	/**
	 * Retrieves test details for tests for prioritization
	 */
	private static Set<PrioritizableTest> retrieveTestForPrioritization(List<PartitionAndTest> testUniformPaths, ETestSelectionReason testSelectionReason) {
		return CollectionUtils.mapToSet(testUniformPaths, test -> retrieveTestForPrioritization(test, testSelectionReason));
	}

	/**
	 * Retrieves test details for test for prioritization
	 */
	private static PrioritizableTest retrieveTestForPrioritization(PartitionAndTest test, ETestSelectionReason testSelectionReason) {
		return new PrioritizableTest(
				TestUniformPathUtils.convertToTestId(test.getUniformPath()),
				testSelectionReason,
				test.getPartition()
		);
	}

	/**
	 * Returns the covered methods for each test. The methods of the n-th test are
	 * in the n-th set.
	 */
	public Collection<Set<String>> getCoveredMethodsPerTest(Set<PrioritizableTest> testSet) throws StorageException {
		// Position n of the result belongs to the n-th test in the iteration order of testSet.
		List<PartitionAndTest> relevantPartitionAndTests = CollectionUtils.map(testSet, PrioritizableTest::createPartitionAndTest);
		return testsToMethodsMapIndex.getMethodsCoveredBy(relevantPartitionAndTests);
	}

	/**
	 * Returns {@link TestExecutionWithPartition}s, contains data about test
	 * executions for {@code testUniformPaths} in partition {@code partition}
	 * 
	 * @see TestExecutionIndex#getTestExecutionsForUniformPaths(String, List)
	 */
	public List<TestExecutionWithPartition> getTestExecutions(String partition, List<UniformPath> testUniformPaths)
			throws StorageException {
		return testExecutionIndex.getTestExecutionsForUniformPaths(partition, testUniformPaths);
	}

	/** Check whether the requested commit has been processed */
	boolean isRequestedCommitProcessed() throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(
				requestOptions.getEndCommit().getBranchName());
		// A branch with no analysis state counts as unprocessed; otherwise the analysis must have
		// reached the end commit's timestamp.
		return analysisState != null && analysisState.getTimestamp() >= requestOptions.getEndCommit().getTimestamp();
	}

	/**
	 * Returns the impacted tests and adds the changed methods they cover to
	 * {@code methodsToTest}
	 */
	private Set<PrioritizableTest> getImpactedTestsAndCollectMethodsToTest(List<MethodLocation> methodsToTest) throws StorageException {
		Set<PrioritizableTest> impactedTests = new HashSet<>();
		// Fail reasons are checked before skip reasons and code changes. When failed and skipped
		// tests are not included, such a test can still be selected by the code-change branch.
		impactedTestsIndex.getAllImpactedTests().forEach((test, impactReason) -> {
			if (impactReason.isFailReason() && requestOptions.getTiaRequestOptions().isIncludeFailedAndSkippedTests()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_FAILED));
			} else if (impactReason.isSkipReason() &&
					requestOptions.getTiaRequestOptions().isIncludeFailedAndSkippedTests()){
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_SKIPPED));
			} else if (impactReason.isCodeChangeReasonAfter(requestOptions.getResolvedBaselineTimestamp())) {
				Set<MethodLocation> changedMethodLocations = impactReason.getChangedMethodLocations(requestOptions.getResolvedBaselineTimestamp());
				ETestSelectionReason selectionReason;
				// An empty set means the test was impacted only by code that no longer exists.
				if (changedMethodLocations.isEmpty()) {
					// impacted by a code change, but no changed method remains
					selectionReason = ETestSelectionReason.COVERS_DELETED;
				} else {
					selectionReason = ETestSelectionReason.COVERS_CHANGES;
				}
				impactedTests.add(retrieveTestForPrioritization(test, selectionReason));
				// collect the changed methods covered by this test
				methodsToTest.addAll(changedMethodLocations);
			}
		});
		// Added or modified tests come after the index results, so Set.add keeps the earlier entry
		// when an equal one is already present.
		impactedTests.addAll(getAddedOrModifiedTests());
		// Filtering runs after all sources are merged, so it also drops database tests that the
		// client no longer has.
		impactedTests.removeIf(this::testNoLongerExists);
		return impactedTests;
	}

	/**
	 * Checks whether a test "still exists per Melnevo" at the client. If the client passes
	 * tests available for execution and that list does not contain the current test, the test
	 * doesn't exist.
	 */
	private boolean testNoLongerExists(PrioritizableTest detailsForPrioritization) {
		return testsAvailableForExecution != null &&
				!testsAvailableForExecution.containsKey(detailsForPrioritization.getUniformPath());
	}

	/** Retrieve the test prioritization data */
	TestPrioritizationData getTestPrioritizationData() throws StorageException {
		// Filled as a side effect of collecting the impacted tests.
		ArrayList<MethodLocation> methodsToTest = new ArrayList<>();
		Set<PrioritizableTest> impactedTests = getImpactedTestsAndCollectMethodsToTest(methodsToTest);

		// Non-impacted tests are computed only after the impacted set is complete, so none of them
		// are added twice.
		if (requestOptions.getTiaRequestOptions().isIncludeNonImpactedTests()) {
			// collect all test that are not already in the impactedTests list
			impactedTests.addAll(getNonImpactedTests(impactedTests));
		}

		return new TestPrioritizationData(impactedTests, methodsToTest, testsAvailableForExecution);
	}

}
