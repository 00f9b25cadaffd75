/*
 * Service error for a missing issue; it hands its message and cause to the not-found base, which
 * yields HTTP 404.
 */
package org.solmerio.engine.service.issue;

import org.solmerio.engine.service.error.ServiceNotFoundException;

/** The issue was not found. (HTTP 404) */
public class NoSuchIssueException extends ServiceNotFoundException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public NoSuchIssueException(String message, Throwable cause) {
		super(message, cause);
	}
}
