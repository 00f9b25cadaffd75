/*
 * Groups the suggestions for one method with the method's first and last line. The list is stored
 * as given, so the caller must pass it sorted best first, and later changes to that list show
 * through the getter.
 */
package com.melnevo.service.findings.refactoring;

import java.util.List;

/** The suggestions for one method, best first, with the method's lines. */
public class RefactoringSuggestions {

	/** The suggestions, best first. */
	private final List<RefactoringSuggestion> suggestions;

	/** The first line of the method. */
	private final int methodStartLine;

	/** The last line of the method. */
	private final int methodEndLine;

	/** Constructor. */
	public RefactoringSuggestions(List<RefactoringSuggestion> suggestions, int methodStartLine, int methodEndLine) {
		this.suggestions = suggestions;
		this.methodStartLine = methodStartLine;
		this.methodEndLine = methodEndLine;
	}

	/** Returns the suggestions. */
	public List<RefactoringSuggestion> getSuggestions() {
		return suggestions;
	}

	/** Returns the first line of the method. */
	public int getMethodStartLine() {
		return methodStartLine;
	}

	/** Returns the last line of the method. */
	public int getMethodEndLine() {
		return methodEndLine;
	}
}
