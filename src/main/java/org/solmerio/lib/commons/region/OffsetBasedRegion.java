/*
 * A pair of character offsets, with both ends inclusive, that Jackson writes and reads as "start"
 * and "end". Equality and the hash code both depend only on the two offsets, so regions can serve
 * as map keys. The length is derived from the offsets and left out of the JSON.
 */
package org.solmerio.lib.commons.region;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of a text given by its first and last character offset (both inclusive). */
public class OffsetBasedRegion {

	/** The first offset. */
	@JsonProperty("start")
	private final int start;

	/** The last offset (inclusive). */
	@JsonProperty("end")
	private final int end;

	/** Constructor. */
	@JsonCreator
	public OffsetBasedRegion(@JsonProperty("start") int start, @JsonProperty("end") int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the first offset. */
	public int getStart() {
		return start;
	}

	/** Returns the last offset (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the number of offsets in the region. */
	@JsonIgnore
	public int getLength() {
		// Adds one because both ends are inclusive: start 4 and end 6 cover offsets 4, 5 and 6, so
		// the length is 3.
		return end - start + 1;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof OffsetBasedRegion region && region.start == start && region.end == end;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Regions that are equal have equal start and end, so they always get the same hash.
		return 31 * start + end;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
