/*
 * Value object that the audit services send as JSON: a file's path, its source-line count and its
 * clone coverage. The create factory looks up the file's metric entry and picks the two values by
 * their positions in the schema. The number helper turns whatever is stored at a position into a
 * double, or 0.
 */
package com.melnevo.service.audit;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A file with its size in source lines of code and its clone coverage, as the audit services list it. */
public class CodeFileInfo {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The source lines of code. */
	@JsonProperty("sourceLinesOfCode")
	private final double sourceLinesOfCode;

	/** The clone coverage (0 if the project has no such metric). */
	@JsonProperty("cloneCoverage")
	private final double cloneCoverage;

	/** Constructor. */
	public CodeFileInfo(String uniformPath, double sourceLinesOfCode, double cloneCoverage) {
		this.uniformPath = uniformPath;
		this.sourceLinesOfCode = sourceLinesOfCode;
		this.cloneCoverage = cloneCoverage;
	}

	/** Reads the file's metrics from the index, by their names in the schema. */
	public static CodeFileInfo create(UniformPath uniformPath, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		// A file without a metric entry still yields an object, with both numbers 0, because
		// number accepts a null entry.
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(uniformPath.toString());
		return new CodeFileInfo(uniformPath.toString(), number(entry, schema.getValuePosition("Source Lines of Code")),
				number(entry, schema.getValuePosition("Clone Coverage")));
	}

	/** Returns the numeric value at the position, or 0. */
	private static double number(MetricDirectoryEntry entry, int position) {
		// Values that are not numbers, null included, also fall back to 0; a stored integer 120
		// becomes 120.0.
		if (entry != null && entry.getValue(position) instanceof Number) {
			return ((Number) entry.getValue(position)).doubleValue();
		}
		return 0;
	}

	/** Returns the {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the {@link #sourceLinesOfCode}. */
	public double getSourceLinesOfCode() {
		return sourceLinesOfCode;
	}

	/** Returns the {@link #cloneCoverage}. */
	public double getCloneCoverage() {
		return cloneCoverage;
	}
}
