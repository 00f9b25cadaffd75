package org.solmerio.engine.service.error;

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
}
