/*
 * Value object naming a character range of a file's content and the artifact that range points to.
 */
package org.solmerio.engine.index.resource;

/** A link from a region of a code file to another artifact, e.g. the model element the code was generated from. */
public class CodeLink {

	/** The offset of the region's first character in the file content. */
	private final int startOffset;

	/** The offset after the region's last character. */
	private final int endOffset;

	/** The artifact that the region links to. */
	private final String target;

	/** Constructor. */
	public CodeLink(int startOffset, int endOffset, String target) {
		// The offsets are not checked. A region from 10 to 15 covers the five characters 10 to 14,
		// so its length is end minus start. Nothing rejects an end that lies before the start.
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.target = target;
	}

	/** Returns the offset of the region's first character in the file content. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset after the region's last character. */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the artifact that the region links to. */
	public String getTarget() {
		return target;
	}
}
