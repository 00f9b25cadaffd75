/*
 * Lists the figures of the test gap table, each with a short display name and a description of
 * what it counts. The declaration order is the order values() returns, so code iterating over the
 * figures sees them as listed here. The display name serves as the short label, and the
 * description explains the figure.
 */
package com.melnevo.service.testgap.table;

/** The figures of the test gap table. */
public enum ETgaFigure {

	/** The methods by test gap state. */
	TEST_GAP_STATES("Test Gap", "Methods by state: tested changes, untested changes, untested additions, unchanged."),

	/** The number of test gaps. */
	NUMBER_OF_TEST_GAPS("# Test Gaps", "The number of added or changed methods that were not executed."),

	/** The methods by execution state. */
	EXECUTION_STATES("Execution", "Methods by execution: executed, not executed."),

	/** The methods by churn. */
	TEST_GAP_CHURN("Churn", "Methods by change: added, changed, unchanged.");

	/** The name shown to users. */
	private final String displayName;

	/** The description. */
	private final String description;

	/** Constructor. */
	ETgaFigure(String displayName, String description) {
		this.displayName = displayName;
		this.description = description;
	}

	/** Returns the name shown to users. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
}
