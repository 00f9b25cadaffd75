/*
 * Appends each part the layout renders to one buffer, in call order. getDocument returns the
 * buffer so far without clearing it, so one Layouter builds one document.
 */
package com.melnevo.service.documentation.layout;

import java.util.List;

/** Builds a document part by part in the format of its layout. */
public class Layouter {

	/** The layout. */
	private final MarkdownLayout layout;

	/** The document so far. */
	private final StringBuilder document = new StringBuilder();

	/** Constructor. */
	public Layouter(MarkdownLayout layout) {
		this.layout = layout;
	}

	/** Adds a heading of the level (1 is the title). */
	public void addHeading(int level, String text) {
		// The layout adds the trailing blank line, so consecutive parts stay separate blocks.
		document.append(layout.heading(level, text));
	}

	/** Adds a paragraph. */
	public void addParagraph(String text) {
		document.append(layout.paragraph(text));
	}

	/** Adds a table with the header and the rows. */
	public void addTable(List<String> header, List<List<String>> rows) {
		document.append(layout.table(header, rows));
	}

	/** Returns the document. */
	public String getDocument() {
		return document.toString();
	}
}
