/*
 * A checked exception for when 'dot' can't be started, exits with a nonzero code, or is
 * interrupted while the caller waits for it.
 */
package org.solmerio.lib.commons.graph;

/** Thrown when Graphviz can't be run or fails on its input. */
public class GraphvizException extends Exception {

	/** Constructor. */
	public GraphvizException(String message) {
		super(message);
	}

	/** Constructor. */
	public GraphvizException(String message, Throwable cause) {
		super(message, cause);
	}
}
