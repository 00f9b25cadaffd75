/*
 * Base of the service errors: a checked exception carrying the HTTP status code that
 * ServiceExceptionMapper answers with. The code is set once in the constructor and never changes;
 * the subclasses fix it to 400, 405, 412 or 500.
 */
package org.solmerio.engine.service.error;

/** An error of a service, answered with its HTTP status code. */
public class ServiceException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The HTTP status code. */
	private final int statusCode;

	/** Constructor. */
	public ServiceException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	/** Constructor. */
	public ServiceException(int statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/** Returns the HTTP status code. */
	public int getStatusCode() {
		return statusCode;
	}
}
