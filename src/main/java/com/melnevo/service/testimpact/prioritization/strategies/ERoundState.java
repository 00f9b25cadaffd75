package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;

/**
 * State of the test run order generation process.
 */
public enum ERoundState {
	/**
	 * First recommend tests that have previously failed.
	 */
	ROUND_FAILED_TESTS(ETestSelectionReason.PREVIOUSLY_FAILED),

	/**
	 * Tests that were skipped in the previous test run.
	 */
	ROUND_SKIPPED_TESTS(ETestSelectionReason.PREVIOUSLY_SKIPPED),

	/**
	 * Tests that cover changed methods.
	 */
	ROUND_COVER_CHANGES_ONCE(ETestSelectionReason.COVERS_CHANGES),

	/**
	 * Tests that the developer adapted or added.
	 */
	ROUND_CHANGED_TESTS(ETestSelectionReason.ADDED_OR_MODIFIED_TEST),

	/**
	 * Tests that cover deleted functionality.
	 */
	ROUND_DELETED_FUNCTIONALITY_TESTS(ETestSelectionReason.COVERS_DELETED),

	/**
	 * Tests that cover changed methods, a second coverage-based round.
	 */
	ROUND_COVER_CHANGES_TO_EXHAUSTION(ETestSelectionReason.COVERS_CHANGES),

	/**
	 * We append all other remaining tests to the end of the order.
	 */
	ROUND_APPEND_REST(ETestSelectionReason.COVERS_OTHER);

	private ETestSelectionReason testSelectionReason;

	ERoundState(ETestSelectionReason testSelectionReason) {
		this.testSelectionReason = testSelectionReason;
	}

	public ERoundState nextState() {
		ERoundState[] values = values();
		// Clamped to the last constant, so nextState() on ROUND_APPEND_REST returns itself.
		// Declaration order defines the round sequence, so reordering constants reorders the
		// rounds.
		return values[Math.min(this.ordinal() + 1, values.length - 1)];
	}

	public static ERoundState startState() {
		return ROUND_FAILED_TESTS;
	}

	public boolean isEndState() {
		return this == ROUND_APPEND_REST;
	}

	/**
	 * Both coverage rounds map to COVERS_CHANGES. Callers that need to tell them apart must
	 * compare the state itself, not its selection reason.
	 */
	public boolean isCoverageBasedPrioritizationRound() {
		return this == ROUND_COVER_CHANGES_ONCE || this == ROUND_COVER_CHANGES_TO_EXHAUSTION;
	}

	public ETestSelectionReason getRelevantTestSelectionReason() {
		return testSelectionReason;
	}
}
