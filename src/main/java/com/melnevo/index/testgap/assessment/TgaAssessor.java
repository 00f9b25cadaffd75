/*
 * Turns UnassessedTgaData into AssessedTgaData. For each method it derives the test gap and
 * execution states from the churn state and the executed flag. It also attaches the request flags,
 * so later readers pick the wanted state.
 */
package com.melnevo.index.testgap.assessment;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.UnassessedTgaData.UnassessedMethodData;

/**
 * Assesses methods: a changed or added method that was executed is a tested change, else its change is its test gap
 * state; execution is EXECUTED or NOT_EXECUTED.
 */
public class TgaAssessor {

	/** Whether the request asks for execution only. */
	private final boolean executionOnly;

	/** Whether the request asks for churn only. */
	private final boolean churn;

	/** Constructor. */
	public TgaAssessor(boolean executionOnly, boolean churn) {
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	/** Assesses each method. */
	public AssessedTgaData assess(UnassessedTgaData data) {
		List<AssessedMethodData> result = new ArrayList<>();
		for (UnassessedMethodData method : data.getMethods()) {
			ETestGapState testGapState = method.churnState;
			// Only an added or changed method counts as tested when executed. E.g. UNTESTED_CHANGE
			// with executed gives TESTED_CHANGE, while UNCHANGED with executed gives
			// UNCHANGED_EXECUTED.
			if (method.executed && method.churnState != ETestGapState.UNCHANGED) {
				testGapState = ETestGapState.TESTED_CHURN;
			}
			ETestGapState executionState = method.executed ? ETestGapState.EXECUTED : ETestGapState.NOT_EXECUTED;
			// A churn state outside the three allowed values makes ETgaAssessment.of throw
			// IllegalArgumentException.
			result.add(new AssessedMethodData(method.location, method.methodName,
					ETgaAssessment.of(testGapState, executionState, method.churnState), executionOnly, churn,
					method.lastChangeTimestamp, method.lastChangedInIssueId));
		}
		return new AssessedTgaData(result);
	}
}
