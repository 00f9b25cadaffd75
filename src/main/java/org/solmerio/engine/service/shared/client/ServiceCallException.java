package org.solmerio.engine.service.shared.client;

/** Thrown when a call to the service of another system fails. */
public class ServiceCallException extends Exception {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}
}
