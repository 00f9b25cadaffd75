/*
 * A checked exception that carries only a message, thrown when the base chain of a threshold
 * configuration is broken or cyclic.
 */
package org.solmerio.engine.index.configuration.instance;

/** Thrown when a metric threshold configuration is invalid, e.g. names a missing base configuration. */
public class MetricThresholdConfigurationException extends Exception {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MetricThresholdConfigurationException(String message) {
		// No cause can be attached, so the message is the only detail a caller gets.
		super(message);
	}
}
