/*
 * Checked exception for invalid project setup, carrying a message and optionally its cause.
 */
package org.solmerio.engine.index.configuration;

/** Thrown when a project configuration, its connectors or its analysis profile are invalid. */
public class ProjectConfigurationException extends Exception {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
