/*
 * Signals a missing or failed login; both constructors pass status 401 to ServiceException, and
 * the second also keeps the cause.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.service.error.ServiceException;

/** The request needs a login that it lacks or that failed. (HTTP 401) */
public class NotAuthenticatedException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public NotAuthenticatedException(String message) {
		super(401, message);
	}

	/** Constructor. */
	public NotAuthenticatedException(String message, Throwable cause) {
		super(401, message, cause);
	}
}
