/*
 * A checked exception for failures to access a repository, carrying a message and optionally the
 * underlying cause.
 */
package org.solmerio.engine.index.shared;

/** A failure to talk to a repository, e.g. an SAP system that cannot be reached. */
public class RepositoryException extends Exception {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		// Keeps the cause so its stack trace stays attached.
		super(message, cause);
	}
}
