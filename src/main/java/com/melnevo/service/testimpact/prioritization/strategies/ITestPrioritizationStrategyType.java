package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/** A kind of test prioritization strategy that a request can name. */
public interface ITestPrioritizationStrategyType {

	/** Creates a strategy of the kind. */
	ITestPrioritizationStrategy create() throws ReflectiveOperationException;
}
