/*
 * An interval of doubles that can't be changed after construction and keeps one inclusive flag for
 * each end. Jackson serializes it through the annotated fields and rebuilds it through the
 * annotated constructor, whose property names match the fields, so a value survives a JSON round
 * trip. The inclusive flags have no getters and can only be read from the JSON form. The
 * constructor doesn't check that lower is at most upper.
 */
package org.solmerio.lib.commons.math;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An interval of numbers; each end is inclusive or exclusive. */
public class Range {

	/** The lower end. */
	@JsonProperty("lower")
	private final double lower;

	/** Whether the lower end belongs to the range. */
	@JsonProperty("lowerIsInclusive")
	private final boolean lowerIsInclusive;

	/** The upper end. */
	@JsonProperty("upper")
	private final double upper;

	/** Whether the upper end belongs to the range. */
	@JsonProperty("upperIsInclusive")
	private final boolean upperIsInclusive;

	/** Constructor. */
	@JsonCreator
	public Range(@JsonProperty("lower") double lower, @JsonProperty("lowerIsInclusive") boolean lowerIsInclusive,
			@JsonProperty("upper") double upper, @JsonProperty("upperIsInclusive") boolean upperIsInclusive) {
		this.lower = lower;
		this.lowerIsInclusive = lowerIsInclusive;
		this.upper = upper;
		this.upperIsInclusive = upperIsInclusive;
	}

	/** Returns the lower end. */
	public double getLower() {
		return lower;
	}

	/** Returns the upper end. */
	public double getUpper() {
		return upper;
	}
}
