/*
 * Defines the engine's checked exception, with constructors for a message, a message plus cause,
 * or a cause alone; JsonUtils, for one, throws it for invalid JSON.
 */
package org.solmerio.engine.core.core;

/** An error of the engine that the caller is expected to handle, e.g. unreadable input. */
public class SolmeRioException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Constructor. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}
}
