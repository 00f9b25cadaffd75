package org.solmerio.engine.core.logging;

/** A log entry as handed on to a caller: its level and message. */
public class LoggingEventTransport {

	/** The level. */
	private final ELogLevel level;

	/** The message. */
	private final String message;

	/** Constructor. */
	public LoggingEventTransport(ELogLevel level, String message) {
		this.level = level;
		this.message = message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}
}
