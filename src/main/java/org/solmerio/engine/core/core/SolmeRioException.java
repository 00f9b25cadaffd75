package org.solmerio.engine.core.core;

/** A failure of the server's own work that the caller is told about. */
public class SolmeRioException extends Exception {

	/** {@link java.io.Serializable} UID */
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
