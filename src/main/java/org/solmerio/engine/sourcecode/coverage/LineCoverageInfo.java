/*
 * Collects the coverage of one file's lines at one time, keyed by 1-based line number in a sorted
 * map. Every add path ends in the single-line addLineCoverage, which keeps the best coverage seen
 * for each line. Merging several sources therefore never downgrades a line.
 */
package org.solmerio.engine.sourcecode.coverage;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The coverage of the lines of one file, taken at one time. */
public class LineCoverageInfo {

	/** The time of the coverage (the commit it was taken for). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Whether the coverage is exact to methods (a method counts as executed if one of its lines is covered). */
	@JsonProperty("methodAccurate")
	private final boolean methodAccurate;

	/** The coverage of each line (1-based) that has one. */
	@JsonProperty("lines")
	private final Map<Integer, ELineCoverage> lines = new TreeMap<>();

	/** Constructor. */
	@JsonCreator
	public LineCoverageInfo(@JsonProperty("timestamp") long timestamp,
			@JsonProperty("methodAccurate") boolean methodAccurate) {
		this.timestamp = timestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Sets the coverage of the line; a better coverage of the same line is kept. */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		ELineCoverage previous = lines.get(line);
		// A lower ordinal is better, following the declaration order FULLY_COVERED,
		// PARTIALLY_COVERED, NOT_COVERED. Example: a line added as PARTIALLY_COVERED and then as
		// NOT_COVERED stays partial; a later FULLY_COVERED replaces it.
		if (previous == null || coverage.ordinal() < previous.ordinal()) {
			lines.put(line, coverage);
		}
	}

	/** Sets the coverage of the lines. */
	public void addLineCoverage(Collection<Integer> coveredLines, ELineCoverage coverage) {
		// Each Integer is unboxed, so a null line number throws.
		for (int line : coveredLines) {
			addLineCoverage(line, coverage);
		}
	}

	/** Sets the coverage of the lines. */
	public void addLineCoverage(IntStream coveredLines, ELineCoverage coverage) {
		coveredLines.forEach(line -> addLineCoverage(line, coverage));
	}

	/** Adds the coverage of the lines of the other info; a better coverage of the same line is kept. */
	public void addAll(LineCoverageInfo other) {
		// Only lines are merged; the other info's timestamp and methodAccurate flag are not taken
		// over.
		other.lines.forEach(this::addLineCoverage);
	}

	/** Returns the time of the coverage. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether the coverage is exact to methods. */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** Returns the coverage of each line that has one, by line. */
	public Map<Integer, ELineCoverage> getLines() {
		// The live map is returned, so a direct put through it bypasses the best-coverage rule.
		return lines;
	}
}
