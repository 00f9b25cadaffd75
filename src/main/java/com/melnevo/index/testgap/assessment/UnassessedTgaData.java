/*
 * Carries the input of TgaAssessor.assess: for each method, its location, name, churn state,
 * whether it was executed, and its last change. The method fields are public and final and are
 * read directly by the assessor. The assessor copies location, name and the last-change fields
 * unchanged into the assessed result.
 */
package com.melnevo.index.testgap.assessment;

import java.util.List;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

/** The methods of a test gap request with their change and execution, before they are assessed. */
public class UnassessedTgaData {

	/** The methods. */
	private final List<UnassessedMethodData> methods;

	/** Constructor. */
	public UnassessedTgaData(List<UnassessedMethodData> methods) {
		// The list is kept as given, not copied.
		this.methods = methods;
	}

	/** Returns the methods. */
	public List<UnassessedMethodData> getMethods() {
		return methods;
	}

	/** A method with its change since the baseline and whether it was executed since. */
	public static class UnassessedMethodData {

		/** The location. */
		public final MethodLocation location;

		/** The name. */
		public final String methodName;

		/** UNCHANGED, UNTESTED_ADDITION or UNTESTED_CHANGE. */
		public final ETestGapState churnState;

		/** Whether the method's version was executed in the interval. */
		public final boolean executed;

		/** The time of the method's last change, or null. */
		public final Long lastChangeTimestamp;

		/** The issue that the commit of the method's last change names, or null. */
		public final String lastChangedInIssueId;

		/** Constructor. */
		public UnassessedMethodData(MethodLocation location, String methodName, ETestGapState churnState,
				boolean executed, Long lastChangeTimestamp, String lastChangedInIssueId) {
			this.location = location;
			this.methodName = methodName;
			this.churnState = churnState;
			this.executed = executed;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastChangedInIssueId = lastChangedInIssueId;
		}
	}
}
