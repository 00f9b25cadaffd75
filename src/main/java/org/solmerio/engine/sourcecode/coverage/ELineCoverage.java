package org.solmerio.engine.sourcecode.coverage;

/** The coverage of a line. */
public enum ELineCoverage {

	/** All of the line was executed. */
	FULLY_COVERED,

	/** Part of the line was executed. */
	PARTIALLY_COVERED,

	/** The line was not executed. */
	NOT_COVERED
}
