/*
 * Signals a failure of the service itself with status 500, which ServiceExceptionMapper writes to
 * the server log along with its stack trace.
 */
package org.solmerio.engine.service.error;

/** The service failed. (HTTP 500) */
public class InternalServiceException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InternalServiceException(String message) {
		super(500, message);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable cause) {
		super(500, message, cause);
	}

	/** Constructor for a failure given by its cause. */
	public InternalServiceException(Throwable cause) {
		// Takes over the cause's message, which may be null; the mapper then shows the class name
		// instead.
		this(cause.getMessage(), cause);
	}
}
