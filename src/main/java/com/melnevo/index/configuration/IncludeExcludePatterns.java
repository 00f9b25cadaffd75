/*
 * Holds the included and excluded file name patterns as two lists. They are kept and returned
 * exactly as passed, without copying, so later changes to the caller's lists show through.
 */
package com.melnevo.index.configuration;

import java.util.List;

/** The patterns of the file names that a connector includes and excludes. */
public class IncludeExcludePatterns {

	/** The patterns of the included files. */
	private final List<String> includedFilePatterns;

	/** The patterns of the excluded files. */
	private final List<String> excludedFilePatterns;

	/** Constructor. */
	public IncludeExcludePatterns(List<String> includedFilePatterns, List<String> excludedFilePatterns) {
		// Null lists are accepted and returned as null.
		this.includedFilePatterns = includedFilePatterns;
		this.excludedFilePatterns = excludedFilePatterns;
	}

	/** Returns the patterns of the included files. */
	public List<String> getIncludedFilePatterns() {
		return includedFilePatterns;
	}

	/** Returns the patterns of the excluded files. */
	public List<String> getExcludedFilePatterns() {
		return excludedFilePatterns;
	}
}
