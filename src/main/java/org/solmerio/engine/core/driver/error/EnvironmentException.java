/*
 * Defines a checked exception for environment failures that always carries both a message and the
 * underlying cause.
 */
package org.solmerio.engine.core.driver.error;

/** Thrown when the environment (files, folders, programs) does not allow a step. */
public class EnvironmentException extends Exception {

	/** Constructor. */
	public EnvironmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
