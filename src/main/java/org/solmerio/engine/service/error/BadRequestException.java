/*
 * Signals an invalid request as a checked service exception with status 400, which
 * ServiceExceptionMapper answers as plain text with that status.
 */
package org.solmerio.engine.service.error;

/** The request is invalid. (HTTP 400) */
public class BadRequestException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BadRequestException(String message) {
		super(400, message);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable cause) {
		super(400, message, cause);
	}
}
