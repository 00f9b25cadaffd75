/*
 * Signals a query that could not be parsed. It keeps the token where parsing stopped, or null when
 * the input ended first.
 */
package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.Optional;

import org.solmerio.engine.persistence.index.keyed.query.QueryToken;

/** A query could not be parsed; the token where parsing failed is given unless the query ended early. */
public class QueryParsingException extends Exception {

	/** Serial version. */
	private static final long serialVersionUID = 1L;

	/** The offending token, or null. */
	private final transient QueryToken token;

	/** Constructor. */
	public QueryParsingException(String message, QueryToken token) {
		super(message);
		this.token = token;
	}

	/** Returns the offending token, if known. */
	public Optional<QueryToken> getToken() {
		// The token field is transient, so after Java serialization it is null and this returns
		// empty.
		return Optional.ofNullable(token);
	}
}
