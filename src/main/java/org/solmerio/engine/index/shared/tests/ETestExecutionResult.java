package org.solmerio.engine.index.shared.tests;

/** The result of a test execution. */
public enum ETestExecutionResult {

	/** The test passed. */
	PASSED,

	/** The test was ignored. */
	IGNORED,

	/** The test was skipped. */
	SKIPPED,

	/** The test raised an unexpected error. */
	ERROR,

	/** An assertion of the test failed. */
	FAILURE
}
