/*
 * Unchecked wrapper for a failed server start; its message repeats the cause's message and it
 * keeps the cause.
 */
package org.solmerio.engine.service;

/** Thrown when the HTTP server could not be started. */
public class ServerStartFailedException extends RuntimeException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServerStartFailedException(Throwable cause) {
		super("The server could not be started: " + cause.getMessage(), cause);
	}
}
