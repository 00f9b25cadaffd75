// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: the exception of that name.
package com.atlassian.jwt.exception;

/** The JWT could not be read. */
public class JwtParseException extends Exception {

	/** Serial version. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
