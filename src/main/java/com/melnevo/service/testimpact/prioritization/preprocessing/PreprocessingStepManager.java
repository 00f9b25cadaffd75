/*
 * Collects preprocessing steps and runs them on the same test set in registration order. A step
 * registered later sees whatever earlier steps loaded into the tests. A StorageException from one
 * step stops the steps after it.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Holds the preprocessing steps and runs them on the tests. */
public class PreprocessingStepManager {

	/** The steps in the order of registration. */
	private final List<IPreprocessingStep> steps = new ArrayList<>();

	/** Registers the step. */
	public void registerStep(IPreprocessingStep step) {
		steps.add(step);
	}

	/** Runs all steps on the tests. */
	public void runSteps(Set<PrioritizableTest> tests) throws StorageException {
		for (IPreprocessingStep step : steps) {
			step.process(tests);
		}
	}
}
