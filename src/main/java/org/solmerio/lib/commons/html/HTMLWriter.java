/*
 * Writes HTML markup straight to the wrapped print writer, with no buffering and no record of
 * which elements are open. Callers must pair openElement and closeElement themselves and nest them
 * correctly. Elements are identified by the element enum, and attributes are set only through
 * addClosedElement. All text and attribute values go through one escape step. Because opening tags
 * are printed without a line break and closing tags with one, the text of an element stays on the
 * same line as its tags.
 */
package org.solmerio.lib.commons.html;

import java.io.PrintWriter;

/** Writes HTML to a print writer; text and attribute values are escaped. */
public class HTMLWriter {

	/** The writer. */
	private final PrintWriter writer;

	/** Constructor. */
	public HTMLWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/** Writes the document type. */
	public void addStdHeader() {
		writer.println("<!DOCTYPE html>");
	}

	/** Opens the element. */
	public void openElement(EHTMLElement element) {
		writer.print("<" + element.getTagName() + ">");
	}

	/** Closes the element. */
	public void closeElement(EHTMLElement element) {
		writer.println("</" + element.getTagName() + ">");
	}

	/** Writes the element without content, with the attributes given as pairs of attribute and value. */
	public void addClosedElement(EHTMLElement element, Object... attributesAndValues) {
		StringBuilder tag = new StringBuilder("<").append(element.getTagName());
		// Reads the arguments two at a time, attribute first and value second; a trailing unpaired
		// argument is ignored. For example, (HTTP_EQUIV, "refresh", CONTENT, 5) writes
		// http-equiv="refresh" content="5".
		for (int i = 0; i + 1 < attributesAndValues.length; i += 2) {
			// An argument in an attribute position that isn't an EHTMLAttribute causes a
			// ClassCastException. Values may be any object and are turned into strings first, so
			// null becomes the text "null".
			tag.append(' ').append(((EHTMLAttribute) attributesAndValues[i]).getName()).append("=\"")
					.append(escape(String.valueOf(attributesAndValues[i + 1]))).append('"');
		}
		writer.println(tag.append("/>"));
	}

	/** Writes the element with the text as its content. */
	public void addClosedTextElement(EHTMLElement element, String text) {
		openElement(element);
		addText(text);
		closeElement(element);
	}

	/** Writes the text. */
	public void addText(String text) {
		writer.print(escape(text));
	}

	/** Closes the underlying writer. */
	public void close() {
		writer.close();
	}

	/** Returns the text with the characters that HTML gives a meaning escaped. */
	private static String escape(String text) {
		// "&" must be replaced first. If it came later, the "&" in an "&lt;" produced for "<"
		// would be escaped again, giving "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
