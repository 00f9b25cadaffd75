/*
 * Maps each selectable strategy to its class and builds a new strategy object through reflection
 * on every create call.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/** The test prioritization strategies. */
public enum ETestPrioritizationStrategy implements ITestPrioritizationStrategyType {

	/** Orders by the changed methods each test additionally covers per millisecond of its duration. */
	ADDITIONAL_COVERAGE_PER_TIME(AdditionalCoveragePerTimeStrategy.class),

	/** Orders by the changed methods each test additionally covers, whatever its duration. */
	ADDITIONAL_COVERAGE(AdditionalCoverageStrategy.class);

	/** The class of the strategy. */
	private final Class<? extends ITestPrioritizationStrategy> strategyClass;

	/** Constructor. */
	ETestPrioritizationStrategy(Class<? extends ITestPrioritizationStrategy> strategyClass) {
		this.strategyClass = strategyClass;
	}

	/** {@inheritDoc} */
	@Override
	public ITestPrioritizationStrategy create() throws ReflectiveOperationException {
		// Needs a no-argument constructor. A missing or inaccessible one, or an exception thrown
		// by the constructor, comes out as a ReflectiveOperationException.
		return strategyClass.getDeclaredConstructor().newInstance();
	}
}
