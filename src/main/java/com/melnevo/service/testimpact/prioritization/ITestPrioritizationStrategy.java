package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Orders the selected tests for execution. */
public interface ITestPrioritizationStrategy {

	/** Loads the data the strategy needs about the tests, through the steps of the manager. */
	void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException;

	/** Returns the tests in the order of execution. */
	List<PrioritizableTest> orderTests(Collection<PrioritizableTest> tests, List<MethodLocation> methodsToTest);

	/** Returns the tests or clusters in the order of execution. */
	<T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
			List<MethodLocation> methodsToTest);
}
