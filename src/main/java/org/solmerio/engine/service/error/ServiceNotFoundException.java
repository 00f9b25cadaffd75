/*
 * Signals a missing service, project or resource; both constructors fix the status at 404 and pass
 * the message and any cause on to ServiceException.
 */
package org.solmerio.engine.service.error;

/** The service or resource was not found. (HTTP 404) */
public class ServiceNotFoundException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNotFoundException(String message) {
		super(404, message);
	}

	/** Constructor. */
	public ServiceNotFoundException(String message, Throwable cause) {
		super(404, message, cause);
	}
}
