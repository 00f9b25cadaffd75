// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: the exception of that name.
package com.atlassian.jwt.exception;

/** The JWT's issuer is not known. */
public class JwtUnknownIssuerException extends Exception {

	/** Serial version. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtUnknownIssuerException(String message, Throwable cause) {
		super(message, cause);
	}
}
