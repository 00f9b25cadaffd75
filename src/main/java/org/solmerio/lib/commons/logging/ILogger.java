/*
 * Defines one abstract log method that takes a level, a message and an optional cause. Every
 * convenience method feeds that single call, so an implementation only has to write log. The info
 * and plain warn and error methods pass null as the cause.
 */
package org.solmerio.lib.commons.logging;

import org.solmerio.engine.core.logging.ELogLevel;

/** A logger that services and triggers write to. */
public interface ILogger {

	/** Logs the message at the level, with its cause if there is one (else null). */
	void log(ELogLevel level, String message, Throwable throwable);

	/** Logs an informational message. */
	default void info(String message) {
		log(ELogLevel.INFO, message, null);
	}

	/** Logs a warning. */
	default void warn(String message) {
		log(ELogLevel.WARN, message, null);
	}

	/** Logs a warning with its cause. */
	default void warn(String message, Throwable throwable) {
		log(ELogLevel.WARN, message, throwable);
	}

	/** Logs an error. */
	default void error(String message) {
		log(ELogLevel.ERROR, message, null);
	}

	/** Logs an error with its cause. */
	default void error(String message, Throwable throwable) {
		log(ELogLevel.ERROR, message, throwable);
	}

	/** Logs an error by its cause. */
	default void error(Throwable throwable) {
		// Uses the cause's message as the log text, and that message can be null for exceptions
		// created without one.
		error(throwable.getMessage(), throwable);
	}
}
