package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Class containing the most important information about tests that are relevant for prioritization
 */
class TestPrioritizationData {
	private final Set<PrioritizableTest> selectedTests;
	private final List<MethodLocation> methodsToTest;
	/**
	 * Getting clusters requires this map to be non-null, which getTestClustersById asserts. It
	 * maps a uniform path to its test details.
	 */
	private final Map<String, ClusteredTestDetails> testsAvailableForExecution;

	TestPrioritizationData(Set<PrioritizableTest> selectedTests, List<MethodLocation> methodsToTest,
			Map<String, ClusteredTestDetails> testsAvailableForExecution) {
		this.selectedTests = selectedTests;
		this.methodsToTest = methodsToTest;
		this.testsAvailableForExecution = testsAvailableForExecution;
	}

	Set<PrioritizableTest> getSelectedTests() {
		return selectedTests;
	}

	List<MethodLocation> getMethodsToTest() {
		return methodsToTest;
	}

	/**
	 * Groups the selected tests by their test cluster id.
	 * Every selected test must be part of the tests available for execution.
	 * @return The {@link PrioritizableTest}s grouped by their cluster id.
	 */
	public SetMap<String, PrioritizableTest> getTestClustersById() {
		SetMap<String, PrioritizableTest> testsByClusterId = new SetMap<>();
		CCSMAssert.isTrue(testsAvailableForExecution != null, "Can only cluster tests if available tests are provided in the request.");

		// Each selected test must appear in the available tests under its uniform path, or an
		// assertion fails. Tests with the same cluster id end up in one set.
		for (PrioritizableTest impactedTest : selectedTests) {
			ClusteredTestDetails testDetails = testsAvailableForExecution.get(impactedTest.getUniformPath());
			CCSMAssert.isNotNull(testDetails, "Unexpectedly tried to cluster a test " + impactedTest.getUniformPath()
					+ " which is not part of the available tests.");
			testsByClusterId.add(testDetails.clusterId, impactedTest);
		}

		return testsByClusterId;
	}

}
