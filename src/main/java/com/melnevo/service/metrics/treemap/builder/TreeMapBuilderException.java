/*
 * Checked exception for failed tree map builds; the second constructor keeps the cause, as done
 * when reading the metric index fails.
 */
package com.melnevo.service.metrics.treemap.builder;

/** Thrown when a tree map cannot be built. */
public class TreeMapBuilderException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TreeMapBuilderException(String message) {
		super(message);
	}

	/** Constructor with the cause. */
	public TreeMapBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
