/*
 * Records, per source file, which lines are traced to one model element and what coverage each
 * line has. Lines are first registered with addTracedLine as not covered. deriveCoverage then
 * replaces each line's value with the best coverage found for it, and the timestamp says when that
 * coverage was taken. Jackson writes and reads the state through the annotated fields and the
 * creator constructor.
 */
package com.melnevo.index.simulink.tracing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * The test coverage of a Simulink model element, derived from the line coverage of the generated code that is traced
 * to it: the coverage of each traced line, by source file.
 */
public class DerivedTestCoverageInfo {

	/** The time of the coverage. */
	@JsonProperty("timestamp")
	private long timestamp;

	/** The coverage of each line traced to the element (1-based), by the uniform path of its source file. */
	@JsonProperty("tracedLines")
	private final Map<String, Map<Integer, ELineCoverage>> tracedLines = new TreeMap<>();

	/** Constructor. */
	@JsonCreator
	public DerivedTestCoverageInfo(@JsonProperty("timestamp") long timestamp,
			@JsonProperty("tracedLines") Map<String, Map<Integer, ELineCoverage>> tracedLines) {
		this.timestamp = timestamp;
		if (tracedLines != null) {
			// The inner maps are copied into TreeMaps, so lines stay in ascending order and later
			// changes do not reach the caller's maps.
			tracedLines.forEach((uniformPath, lines) -> this.tracedLines.put(uniformPath, new TreeMap<>(lines)));
		}
	}

	/** Adds a line of the source file as traced to the element, not covered. */
	public void addTracedLine(String uniformPath, int line) {
		// putIfAbsent keeps any coverage already derived for the line, so adding the same line
		// twice changes nothing.
		tracedLines.computeIfAbsent(uniformPath, path -> new TreeMap<>()).putIfAbsent(line, ELineCoverage.NOT_COVERED);
	}

	/**
	 * Derives the coverage of the lines of the source file that are traced to the element: each takes its best
	 * coverage in the given line coverage of the file (null entries are skipped), and is not covered if it has none.
	 */
	public void deriveCoverage(String uniformPath, List<LineCoverageInfo> coverageInfos) {
		Map<Integer, ELineCoverage> lines = tracedLines.get(uniformPath);
		if (lines == null) {
			return;
		}
		for (Map.Entry<Integer, ELineCoverage> line : lines.entrySet()) {
			ELineCoverage best = ELineCoverage.NOT_COVERED;
			for (LineCoverageInfo coverageInfo : coverageInfos) {
				ELineCoverage coverage = coverageInfo == null ? null : coverageInfo.getLines().get(line.getKey());
				// A lower ordinal counts as better, so a line keeps NOT_COVERED unless some entry
				// holds a value ordered before it.
				if (coverage != null && coverage.ordinal() < best.ordinal()) {
					best = coverage;
				}
			}
			// Setting the value through the entry updates the map in place during iteration, which
			// is allowed because no keys are added or removed.
			line.setValue(best);
		}
	}

	/** Returns the uniform paths of the source files with code traced to the element. */
	@JsonIgnore
	public Stream<String> getSourceUniformPathAsStream() {
		return tracedLines.keySet().stream();
	}

	/** Returns the time of the coverage. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the time of the coverage. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
