/*
 * Signals a query that parsed but refers to something unknown. It carries the offending query text
 * next to the message so callers can show or mark it.
 */
package org.solmerio.engine.persistence.index.keyed.query.error;

/** A parsed query names something that does not exist, e.g. an unknown field. */
public class QueryCompilationException extends Exception {

	/** Serial version. */
	private static final long serialVersionUID = 1L;

	/** The offending text of the query. */
	private final String text;

	/** Constructor. */
	public QueryCompilationException(String message, String text) {
		super(message);
		this.text = text;
	}

	/** Returns the offending text of the query. */
	public String getText() {
		return text;
	}
}
