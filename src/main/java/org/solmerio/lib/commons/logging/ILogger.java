package org.solmerio.lib.commons.logging;

/** A logger that services and triggers write to. */
public interface ILogger {

	/** Logs an informational message. */
	void info(String message);

	/** Logs a warning. */
	void warn(String message);

	/** Logs a warning with its cause. */
	void warn(String message, Throwable throwable);

	/** Logs an error. */
	void error(String message);

	/** Logs an error with its cause. */
	void error(String message, Throwable throwable);

	/** Logs an error by its cause. */
	default void error(Throwable throwable) {
		error(throwable.getMessage(), throwable);
	}
}
