/*
 * Holds a file path and a line span that a task points to. A deserializer fills the fields through
 * the protected no-argument constructor, while code builds snippets through the three-argument one
 * and reads them only through getters.
 */
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** A region of a file that a task points to. */
public class CodeSnippet implements Serializable {

	/**
	 * A fixed serial version keeps serialized snippets readable as long as the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private String uniformPath;

	/** The first line. */
	private int startLine;

	/** The last line. */
	private int endLine;

	/** Constructor for JSON. */
	protected CodeSnippet() {
		// set through fields
	}

	/** Constructor. */
	public CodeSnippet(String uniformPath, int startLine, int endLine) {
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}
}
