/*
 * Holds a fixed snapshot of an ExtractMethodCandidate for output: its line span, its input and
 * return parameter names and its score. The constructor copies the candidate's parameter sets into
 * new lists and computes the score once. Later changes to the candidate's sets therefore do not
 * reach the suggestion.
 */
package com.melnevo.service.findings.refactoring;

import java.util.ArrayList;
import java.util.List;

/** A suggestion to extract lines of a method into a method of their own, with its parameters and score. */
public class RefactoringSuggestion {

	/** The first line. */
	private final int startLine;

	/** The last line. */
	private final int endLine;

	/** The parameters the new method takes. */
	private final List<String> inputParameters;

	/** The values the new method returns. */
	private final List<String> returnParameters;

	/** The score (higher is better). */
	private final double score;

	/** Constructor. */
	public RefactoringSuggestion(ExtractMethodCandidate candidate) {
		startLine = candidate.getStartLine();
		endLine = candidate.getEndLine();
		// The candidate's sets keep insertion order, so the lists keep the order in which the
		// names were found.
		inputParameters = new ArrayList<>(candidate.getInputParameters());
		returnParameters = new ArrayList<>(candidate.getReturnParameters());
		score = candidate.getScore();
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the parameters. */
	public List<String> getInputParameters() {
		return inputParameters;
	}

	/** Returns the return values. */
	public List<String> getReturnParameters() {
		return returnParameters;
	}

	/** Returns the score. */
	public double getScore() {
		return score;
	}
}
