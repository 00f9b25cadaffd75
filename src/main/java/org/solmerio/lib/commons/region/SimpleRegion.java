/*
 * Holds an inclusive start and end that can't be changed, with no JSON mapping, equality or range
 * check.
 */
package org.solmerio.lib.commons.region;

/** A region from a start to an end (both inclusive), e.g. of lines. */
public class SimpleRegion {

	/** The start. */
	private final int start;

	/** The end. */
	private final int end;

	/** Constructor. */
	public SimpleRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start. */
	public int getStart() {
		return start;
	}

	/** Returns the end. */
	public int getEnd() {
		return end;
	}
}
