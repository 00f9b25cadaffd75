/*
 * Holds the output of TgaAssessor: each method with its location, name, a single ETgaAssessment,
 * the request flags and its last change. The flags travel with every method, so getTestGapState,
 * and through it TgaAggregationUtils.countStates, picks the state the request asks for without the
 * request being passed along. All fields are final, and withStates builds an altered copy that
 * keeps the churn state.
 */
package com.melnevo.index.testgap.assessment;

import java.util.Comparator;
import java.util.List;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

/** The methods of a test gap request, each with its assessment. */
public class AssessedTgaData {

	/** The assessed methods. */
	private final List<AssessedMethodData> methods;

	/** Constructor. */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		this.methods = methods;
	}

	/** Returns the assessed methods. */
	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	/** A method with its assessment. */
	public static class AssessedMethodData {

		/** Orders methods by the uniform path of their file. */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR = Comparator
				.comparing(method -> method.getLocation().getUniformPath());

		/** Orders methods by their name. */
		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR = Comparator
				.comparing(AssessedMethodData::getMethodName);

		/** The location of the method. */
		private final MethodLocation location;

		/** The name of the method. */
		private final String methodName;

		/** The assessment. */
		private final ETgaAssessment assessment;

		/** Whether the request asks for the execution state only. */
		private final boolean executionOnly;

		/** Whether the request asks for the churn state only. */
		private final boolean churn;

		/** The time of the method's last change, or null. */
		private final Long lastChangeTimestamp;

		/** The issue that the commit of the method's last change names, or null. */
		private final String lastChangedInIssueId;

		/** Constructor. */
		public AssessedMethodData(MethodLocation location, String methodName, ETgaAssessment assessment,
				boolean executionOnly, boolean churn, Long lastChangeTimestamp, String lastChangedInIssueId) {
			this.location = location;
			this.methodName = methodName;
			this.assessment = assessment;
			this.executionOnly = executionOnly;
			this.churn = churn;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastChangedInIssueId = lastChangedInIssueId;
		}

		/** Returns a copy with the given test gap and execution states. */
		public AssessedMethodData withStates(ETestGapState testGapState, ETestGapState executionState) {
			// The churn state comes from the current assessment, and the resulting triple must be
			// one of the eight constants or ETgaAssessment.of throws IllegalArgumentException.
			// E.g. TESTED_CHURN with EXECUTED on an UNTESTED_CHANGE method gives TESTED_CHANGE,
			// while TESTED_CHURN with NOT_EXECUTED throws.
			return new AssessedMethodData(location, methodName,
					ETgaAssessment.of(testGapState, executionState, assessment.churnState), executionOnly, churn,
					lastChangeTimestamp, lastChangedInIssueId);
		}

		/** Returns the issue that the commit of the method's last change names, or null. */
		public String getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		/** Returns the time of the method's last change, or null. */
		public Long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the name of the method. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the assessment. */
		public ETgaAssessment getAssessment() {
			return assessment;
		}

		/**
		 * Returns the state the request asks for: the execution state if execution only, the churn state if churn
		 * only, else the test gap state.
		 */
		public ETestGapState getTestGapState() {
			// Execution only wins when both flags are set. E.g. for TESTED_ADDITION this returns
			// EXECUTED with execution only, UNTESTED_ADDITION with churn only, and TESTED_CHURN
			// otherwise.
			if (executionOnly) {
				return assessment.executionState;
			}
			if (churn) {
				return assessment.churnState;
			}
			return assessment.testGapState;
		}
	}
}
