/*
 * Names the four categories of analysis tools, each with the label shown to users. Every
 * EAnalysisTool constant refers to one of them.
 */
package org.solmerio.engine.index.configuration.model;

/** The categories of analysis tools. */
public enum EAnalysisToolCategory {

	/** Linters whose findings are imported. */
	LINTER("Linters"),

	/** Profilers and coverage tools whose results are imported. */
	PROFILER("Profilers and Coverage Tools"),

	/** Findings and metrics defined by the users. */
	CUSTOM("Custom Analyses"),

	/** The server's own analysis. */
	INTERNAL("Internal");

	/** The name shown to users. */
	private final String name;

	/** Constructor. */
	EAnalysisToolCategory(String name) {
		this.name = name;
	}

	/** Returns the name shown to users. */
	public String getName() {
		// Returns the label, such as "Linters", not the enum constant's name.
		return name;
	}
}
