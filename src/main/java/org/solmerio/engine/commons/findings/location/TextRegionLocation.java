/*
 * Narrows an element location to a line range of a file, with optional character offsets and a raw
 * uniform path kept next to the inherited one. Lines are 1-based and the end line is inclusive.
 * Offsets are -1 when unknown, which is what LocationAdjuster produces.
 */
package org.solmerio.engine.commons.findings.location;

/** A location that is a region of lines (and character offsets, -1 if unknown) of a text element. */
public class TextRegionLocation extends ElementLocation {

	/** The uniform path as it was before any mapping. */
	private String rawUniformPath;

	/** The first character offset, or -1. */
	private int rawStartOffset;

	/** The last character offset, or -1. */
	private int rawEndOffset;

	/** The first line (1-based). */
	private int rawStartLine;

	/** The last line (1-based, inclusive). */
	private int rawEndLine;

	/** Constructor for JSON. */
	protected TextRegionLocation() {
		// set through fields
	}

	/** Constructor. */
	public TextRegionLocation(String uniformPath, String rawUniformPath, int rawStartOffset, int rawEndOffset,
			int rawStartLine, int rawEndLine) {
		// The inherited uniform path and the raw one are stored separately and may differ;
		// LocationAdjuster copies both over unchanged.
		super(uniformPath);
		this.rawUniformPath = rawUniformPath;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the uniform path as it was before any mapping. */
	public String getRawUniformPath() {
		return rawUniformPath;
	}

	/** Returns the first character offset, or -1. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the last character offset, or -1. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the first line. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the last line. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}
}
