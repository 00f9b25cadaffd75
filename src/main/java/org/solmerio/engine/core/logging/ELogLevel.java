package org.solmerio.engine.core.logging;

/** The level of a log entry, in order of increasing severity. */
public enum ELogLevel {

	/** Information. */
	INFO,

	/** A warning. */
	WARN,

	/** An error. */
	ERROR
}
