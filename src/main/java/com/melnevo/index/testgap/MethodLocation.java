/*
 * Identifies a method by the uniform path of its file and its offset region. Jackson serializes it
 * through the annotated fields and constructor, and sorting orders it by path, then start offset.
 */
package com.melnevo.index.testgap;

import java.util.Objects;

import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The location of a method: the uniform path of its file and its offset region in it. */
public class MethodLocation implements Comparable<MethodLocation> {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The region of the method in the file. */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/** Constructor. */
	@JsonCreator
	public MethodLocation(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("region") OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Constructor. */
	public MethodLocation(UniformPath uniformPath, OffsetBasedRegion region) {
		// Converts the path to its string form, so both constructors store the same
		// representation.
		this(uniformPath.toString(), region);
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in the file. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Orders by uniform path, then by start offset. */
	@Override
	public int compareTo(MethodLocation other) {
		// Paths compare as plain strings, so the order is lexicographic; e.g. "a/Z.java" comes
		// before "a/b.java".
		int result = uniformPath.compareTo(other.uniformPath);
		if (result != 0) {
			return result;
		}
		// Regions are ordered by start only, so two regions with the same start and different ends
		// compare as 0. Equals, which compares whole regions, still tells them apart.
		return Integer.compare(region.getStart(), other.region.getStart());
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof MethodLocation location && location.uniformPath.equals(uniformPath)
				&& location.region.equals(region);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, region);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// No separator is inserted: the text is the path directly followed by the region's own
		// text form.
		return uniformPath + region;
	}
}
