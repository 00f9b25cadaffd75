/*
 * Lists the states a method can take in a test gap analysis, each with a short text for users.
 * Three immutable lists fix which states each kind of request uses and the order in which they
 * appear. A test gap request uses the four change states, an execution-only request uses EXECUTED
 * and NOT_EXECUTED, and a churn request uses the test gap states without TESTED_CHURN.
 */
package com.melnevo.index.testgap;

import java.util.List;

/** The state of a method in a test gap analysis: its change and execution in the analysed interval. */
public enum ETestGapState {

	/** The method did not change in the interval. */
	UNCHANGED("Unchanged"),

	/** The method was added in the interval and not executed since. */
	UNTESTED_ADDITION("Untested addition"),

	/** The method was changed in the interval and not executed since. */
	UNTESTED_CHANGE("Untested change"),

	/** The method was added or changed in the interval and executed since. */
	TESTED_CHURN("Tested change"),

	/** The method was executed in the interval. */
	EXECUTED("Executed"),

	/** The method was not executed in the interval. */
	NOT_EXECUTED("Not executed");

	/** The states of a test gap request, in the order of trends and tree maps. */
	public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES = List.of(TESTED_CHURN, UNTESTED_CHANGE,
			UNTESTED_ADDITION, UNCHANGED);

	/** The states of an execution-only request, in the order of trends and tree maps. */
	public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = List.of(EXECUTED, NOT_EXECUTED);

	/** The states of a churn request, in the order of trends and tree maps. */
	public static final List<ETestGapState> CHURN_TEST_GAP_TREE_MAP_STATES = List.of(UNTESTED_CHANGE,
			UNTESTED_ADDITION, UNCHANGED);

	/** The short description. */
	private final String shortDescription;

	/** Constructor. */
	ETestGapState(String shortDescription) {
		// Each constant passes its user-facing text here.
		this.shortDescription = shortDescription;
	}

	/** Returns the short description shown to users. */
	public String getShortDescription() {
		return shortDescription;
	}
}
