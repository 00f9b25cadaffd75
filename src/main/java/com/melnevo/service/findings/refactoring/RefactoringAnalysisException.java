/*
 * Checked exception raised when a run of statements cannot be analysed, as when an
 * ExtractMethodCandidate receives no statements.
 */
package com.melnevo.service.findings.refactoring;

/** Thrown if a part of a method cannot be analysed for refactoring. */
public class RefactoringAnalysisException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RefactoringAnalysisException(String message) {
		super(message);
	}
}
