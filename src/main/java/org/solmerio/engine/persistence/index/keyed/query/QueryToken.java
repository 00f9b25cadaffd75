/*
 * Holds one piece of query text with the offset of its first character, so that errors can point
 * back into the query. Both fields are fixed at construction.
 */
package org.solmerio.engine.persistence.index.keyed.query;

/** A token of a query: its text and its position in the query. */
public class QueryToken {

	/** The text. */
	private final String text;

	/** The position of the first character in the query. */
	private final int position;

	/** Constructor. */
	public QueryToken(String text, int position) {
		this.text = text;
		this.position = position;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the position. */
	public int getPosition() {
		return position;
	}
}
