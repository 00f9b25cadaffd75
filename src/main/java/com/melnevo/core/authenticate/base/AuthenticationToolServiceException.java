/*
 * Carries a failed call to a remote authentication server as a checked exception with a message
 * and the original cause.
 */
package com.melnevo.core.authenticate.base;

/** Talking to a remote authentication server (directory server, identity provider) failed. */
public class AuthenticationToolServiceException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
