/*
 * A checked exception with a message and a cause. The connectors throw it when reading a tracker
 * fails, and their validate methods rewrap it as ProjectConfigurationException.
 */
package com.melnevo.index.issues;

/** Thrown when an issue tracker cannot be reached or answers with an error. */
public class BugTrackerException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
