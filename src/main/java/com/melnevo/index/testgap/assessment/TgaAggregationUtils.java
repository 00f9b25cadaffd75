/*
 * Turns assessed methods into ratios and counts, either directly from AssessedTgaData or from a
 * CounterSet of states built by countStates. countStates uses AssessedMethodData.getTestGapState,
 * so the states a CounterSet holds depend on the request flags. Execution-only requests yield
 * EXECUTED and NOT_EXECUTED, churn requests only the three churn states, and others the test gap
 * states. The CounterSet ratios only mean something when they are called with the same
 * executionOnly choice that built the counts.
 */
package com.melnevo.index.testgap.assessment;

import java.util.List;

import com.melnevo.index.testgap.ETestGapState;

import org.solmerio.lib.commons.collections.CounterSet;

/** Aggregations of assessed test gap data. */
public class TgaAggregationUtils {

	/**
	 * Returns the ratio of the test gap: for execution only, the share of executed methods; else the share of tested
	 * changes among all added or changed methods. 0 if there is no method to count.
	 */
	public static double calculateRatio(boolean executionOnly, AssessedTgaData data) {
		int counted = 0;
		int good = 0;
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			// In execution-only mode every method counts, unchanged ones too; otherwise unchanged
			// methods are left out. E.g. one unchanged, two TESTED_CHURN and one UNTESTED_CHANGE
			// give 2 of 3, about 0.67.
			if (executionOnly) {
				counted++;
				if (method.getAssessment().executionState == ETestGapState.EXECUTED) {
					good++;
				}
			} else if (method.getAssessment().testGapState != ETestGapState.UNCHANGED) {
				counted++;
				if (method.getAssessment().testGapState == ETestGapState.TESTED_CHURN) {
					good++;
				}
			}
		}
		// No counted method gives 0 rather than a division by zero.
		if (counted == 0) {
			return 0;
		}
		return (double) good / counted;
	}

	/** Returns the number of test gaps: untested additions and untested changes. */
	public static int countTestGaps(List<AssessedTgaData.AssessedMethodData> methods) {
		int count = 0;
		for (AssessedTgaData.AssessedMethodData method : methods) {
			// Reads the test gap state directly, not getTestGapState, so the count is the same
			// whatever the request flags.
			ETestGapState state = method.getAssessment().testGapState;
			if (state == ETestGapState.UNTESTED_ADDITION || state == ETestGapState.UNTESTED_CHANGE) {
				count++;
			}
		}
		return count;
	}

	/** Returns the number of methods in each state that the request asks for. */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData data) {
		return countStates(data.getMethods());
	}

	/** Returns the number of the given methods in each state that the request asks for. */
	public static CounterSet<ETestGapState> countStates(List<AssessedTgaData.AssessedMethodData> methods) {
		CounterSet<ETestGapState> states = new CounterSet<>();
		for (AssessedTgaData.AssessedMethodData method : methods) {
			// Each method adds one to the counter of the state that its request flags select.
			states.inc(method.getTestGapState());
		}
		return states;
	}

	/**
	 * Returns the ratio of the state counts: for execution only, the share of executed among executed and not executed
	 * methods; else the share of tested changes among all added or changed methods. 0 if there is no method to count.
	 */
	public static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> states) {
		if (executionOnly) {
			return ratio(states.getValue(ETestGapState.EXECUTED),
					states.getValue(ETestGapState.EXECUTED) + states.getValue(ETestGapState.NOT_EXECUTED));
		}
		// For a churn-only request the counts hold no TESTED_CHURN, so the result there is 0.
		return ratio(states.getValue(ETestGapState.TESTED_CHURN), countChurn(states));
	}

	/** Returns the number of test gaps of the state counts: untested additions and untested changes. */
	public static int countTestGaps(CounterSet<ETestGapState> states) {
		return states.getValue(ETestGapState.UNTESTED_ADDITION) + states.getValue(ETestGapState.UNTESTED_CHANGE);
	}

	/** Returns the share of untested additions among all added or changed methods of the state counts. */
	public static double calculateUntestedAddedMethodsRatio(CounterSet<ETestGapState> states) {
		// E.g. 3 untested additions, 1 untested change and 4 tested churn give 3 of 8, that is
		// 0.375.
		return ratio(states.getValue(ETestGapState.UNTESTED_ADDITION), countChurn(states));
	}

	/** Returns the share of untested changes among all added or changed methods of the state counts. */
	public static double calculateUntestedChangedMethodsRatio(CounterSet<ETestGapState> states) {
		return ratio(states.getValue(ETestGapState.UNTESTED_CHANGE), countChurn(states));
	}

	/** Returns the number of added or changed methods of the state counts. */
	private static int countChurn(CounterSet<ETestGapState> states) {
		// Unchanged methods and execution states are left out, so this sum is the denominator of
		// every churn ratio.
		return countTestGaps(states) + states.getValue(ETestGapState.TESTED_CHURN);
	}

	/** Returns the ratio, or 0 if the total is 0. */
	private static double ratio(int count, int total) {
		if (total == 0) {
			return 0;
		}
		// The cast keeps the division from truncating; e.g. 1 of 3 gives about 0.333 rather than
		// 0.
		return (double) count / total;
	}
}
