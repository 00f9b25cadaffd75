/*
 * Holds one decoded source map segment as three immutable values, built by decodeSourceMap and
 * read by findSegment and mapToOriginalSourceLineRegion.
 */
package eu.cqse.solmerio.engine.testgap.scope.traces.javascript;

/**
 * A decoded segment of a source map's mappings: a column of the generated file and the position in an original
 * source file that it maps to.
 */
public class Base64DecodedSegment {

	/** The column in the generated line (0-based). */
	private final int generatedColumn;

	/** The index of the original source file in the source map's sources. */
	private final int originalFileIndex;

	/** The line in the original source file (1-based). */
	private final int originalLineNumber;

	/** Constructor. */
	public Base64DecodedSegment(int generatedColumn, int originalFileIndex, int originalLineNumber) {
		this.generatedColumn = generatedColumn;
		this.originalFileIndex = originalFileIndex;
		// decodeSourceMap passes the decoded 0-based original line plus one, so the value is
		// already 1-based when it arrives here.
		this.originalLineNumber = originalLineNumber;
	}

	/** Returns the column in the generated line (0-based). */
	public int getGeneratedColumn() {
		// findSegment compares this with the requested column to pick the segment.
		return generatedColumn;
	}

	/** Returns the index of the original source file in the source map's sources. */
	public int getOriginalFileIndex() {
		// Indexes the list returned by JavaScriptSourceMap.getSources().
		return originalFileIndex;
	}

	/** Returns the line in the original source file (1-based). */
	public int getOriginalLineNumber() {
		return originalLineNumber;
	}
}
