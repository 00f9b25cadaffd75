/*
 * Signals status 405 for a request method the service does not answer; HttpQuery.checkMethod
 * throws it with the allowed methods in the message.
 */
package org.solmerio.engine.service.error;

import org.solmerio.engine.service.core.HttpQuery;

/** The HTTP method is not supported by the service. (HTTP 405) */
public class MethodNotSupportedException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MethodNotSupportedException(String message) {
		super(405, message);
	}

	/** Constructor. */
	public MethodNotSupportedException(String message, Throwable cause) {
		super(405, message, cause);
	}

	/** Constructor for a request whose method the service does not answer. */
	public MethodNotSupportedException(HttpQuery query) {
		// The message names only the request's method, e.g. "Method DELETE is not supported."
		this("Method " + query.getMethod() + " is not supported.");
	}
}
