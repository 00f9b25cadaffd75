package org.solmerio.lib.commons.region;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of a text given by its first and last line (1-based, both inclusive). */
public class LineBasedRegion {

	/** The first line. */
	@JsonProperty("start")
	private final int start;

	/** The last line (inclusive). */
	@JsonProperty("end")
	private final int end;

	/** Constructor. */
	@JsonCreator
	public LineBasedRegion(@JsonProperty("start") int start, @JsonProperty("end") int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the first line. */
	public int getStart() {
		return start;
	}

	/** Returns the last line (inclusive). */
	public int getEnd() {
		return end;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
