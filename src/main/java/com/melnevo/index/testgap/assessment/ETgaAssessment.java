/*
 * Enumerates the eight allowed combinations of test gap, execution and churn state, so an
 * assessment is a single constant and each view of it is a field. For the tested constants, the
 * test gap state merges additions and changes into TESTED_CHURN, while the churn state still
 * records which of the two it was. TgaAssessor and AssessedMethodData.withStates find constants by
 * their triple through of, and getTestGapState and TgaAggregationUtils read the fields.
 */
package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

/** The assessment of one method: its states as test gap, as execution and as churn. */
public enum ETgaAssessment {

	/** Unchanged and not executed. */
	UNCHANGED_NOT_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.NOT_EXECUTED, ETestGapState.UNCHANGED),

	/** Unchanged and executed. */
	UNCHANGED_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.EXECUTED, ETestGapState.UNCHANGED),

	/** Added and not executed. */
	UNTESTED_ADDITION(ETestGapState.UNTESTED_ADDITION, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_ADDITION),

	/** Added and executed, but not counted as tested. */
	UNTESTED_ADDITION_EXECUTED(ETestGapState.UNTESTED_ADDITION, ETestGapState.EXECUTED,
			ETestGapState.UNTESTED_ADDITION),

	/** Added and tested. */
	TESTED_ADDITION(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_ADDITION),

	/** Changed and not executed. */
	UNTESTED_CHANGE(ETestGapState.UNTESTED_CHANGE, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/** Changed and executed, but not counted as tested. */
	UNTESTED_CHANGE_EXECUTED(ETestGapState.UNTESTED_CHANGE, ETestGapState.EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/** Changed and tested. */
	TESTED_CHANGE(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_CHANGE);

	/** UNCHANGED, UNTESTED_ADDITION, UNTESTED_CHANGE or TESTED_CHURN. */
	public final ETestGapState testGapState;

	/** EXECUTED or NOT_EXECUTED. */
	public final ETestGapState executionState;

	/** UNCHANGED, UNTESTED_ADDITION or UNTESTED_CHANGE, whatever the execution. */
	public final ETestGapState churnState;

	ETgaAssessment(ETestGapState testGapState, ETestGapState executionState, ETestGapState churnState) {
		this.testGapState = testGapState;
		this.executionState = executionState;
		this.churnState = churnState;
	}

	/** Returns the assessment with the given states. */
	public static ETgaAssessment of(ETestGapState testGapState, ETestGapState executionState,
			ETestGapState churnState) {
		// Searches the eight values in turn; every triple occurs once, so the first match is the
		// only one. Any other triple, e.g. UNCHANGED with NOT_EXECUTED and UNTESTED_CHANGE,
		// reaches the exception.
		for (ETgaAssessment assessment : values()) {
			if (assessment.testGapState == testGapState && assessment.executionState == executionState
					&& assessment.churnState == churnState) {
				return assessment;
			}
		}
		throw new IllegalArgumentException(
				"No assessment for " + testGapState + ", " + executionState + " and " + churnState);
	}
}
