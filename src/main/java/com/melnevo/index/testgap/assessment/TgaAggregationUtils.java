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
		if (counted == 0) {
			return 0;
		}
		return (double) good / counted;
	}

	/** Returns the number of test gaps: untested additions and untested changes. */
	public static int countTestGaps(List<AssessedTgaData.AssessedMethodData> methods) {
		int count = 0;
		for (AssessedTgaData.AssessedMethodData method : methods) {
			ETestGapState state = method.getAssessment().testGapState;
			if (state == ETestGapState.UNTESTED_ADDITION || state == ETestGapState.UNTESTED_CHANGE) {
				count++;
			}
		}
		return count;
	}

	/** Returns the number of methods in each state that the request asks for. */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData data) {
		CounterSet<ETestGapState> states = new CounterSet<>();
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			states.inc(method.getTestGapState());
		}
		return states;
	}
}
