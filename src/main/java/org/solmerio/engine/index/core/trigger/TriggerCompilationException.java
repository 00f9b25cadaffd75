/*
 * Checked exception carrying only a message, raised when a project's triggers cannot be built from
 * its configuration.
 */
package org.solmerio.engine.index.core.trigger;

/** Thrown when the triggers (jobs) of a project cannot be set up from its configuration. */
public class TriggerCompilationException extends Exception {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TriggerCompilationException(String message) {
		super(message);
	}
}
