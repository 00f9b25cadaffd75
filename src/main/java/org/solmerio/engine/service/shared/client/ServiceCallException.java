/*
 * Checked exception for failed calls to another server, carrying the answer's HTTP status when
 * there was one and 0 otherwise.
 */
package org.solmerio.engine.service.shared.client;

/** Thrown when a call to the service of another system fails. */
public class ServiceCallException extends Exception {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The HTTP status code of the answer, or 0 if there was none. */
	private final int statusCode;

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		// Status 0 marks failures without any answer status, such as connection or reading errors,
		// so callers can tell them apart from error statuses.
		this(message, cause, 0);
	}

	/** Constructor with the HTTP status code of the answer. */
	public ServiceCallException(String message, Throwable cause, int statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/** Returns the HTTP status code of the answer, or 0 if there was none. */
	public int getStatusCode() {
		return statusCode;
	}
}
