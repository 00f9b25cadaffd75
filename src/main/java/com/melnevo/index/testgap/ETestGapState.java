package com.melnevo.index.testgap;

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

	/** The short description. */
	private final String shortDescription;

	/** Constructor. */
	ETestGapState(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/** Returns the short description shown to users. */
	public String getShortDescription() {
		return shortDescription;
	}
}
