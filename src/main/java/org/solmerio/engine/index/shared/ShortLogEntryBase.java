/*
 * Common state of short log entries. Subclasses pass timestamp, level and message to the protected
 * constructor, or use the empty one for deserialization; here the values are only read through the
 * getters.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.core.logging.ELogLevel;

/**
 * The short form of a log entry, as listed: when it was written, its level and its message. The
 * timestamp identifies the entry within its log index.
 */
public abstract class ShortLogEntryBase {

	/** The time the entry was written (milliseconds since the epoch). */
	protected long timestamp;

	/** The level. */
	private ELogLevel level;

	/** The message. */
	private String message;

	/** Constructor for deserialization. */
	protected ShortLogEntryBase() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	protected ShortLogEntryBase(long timestamp, ELogLevel level, String message) {
		// No field is checked, so a null level or message is kept as given.
		this.timestamp = timestamp;
		this.level = level;
		this.message = message;
	}

	/** Returns the time the entry was written (milliseconds since the epoch). */
	public long getTimestamp() {
		return timestamp;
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
