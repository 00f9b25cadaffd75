/*
 * Supplies the shared defaults of the strategies: all preprocessing steps run on the tests before
 * ordering, and single tests go through the same ordering as clusters.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Base of the strategies: they load all preprocessed data and order single tests like clusters. */
public abstract class TestPrioritizationStrategyBase implements ITestPrioritizationStrategy {

	/** {@inheritDoc} */
	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {
		// Runs every step the manager holds, and a StorageException from any step ends the
		// loading.
		preprocessingStepManager.runSteps(tests);
	}

	/** {@inheritDoc} */
	@Override
	public List<PrioritizableTest> orderTests(Collection<PrioritizableTest> tests, List<MethodLocation> methodsToTest) {
		// Passes the tests and the methods to test on unchanged.
		return orderMultipleTests(tests, methodsToTest);
	}
}
