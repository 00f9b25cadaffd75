/*
 * Carries one log event as an immutable value that Jackson writes and reads under the names
 * message, level and timestamp, using the creator constructor when reading. Two events are equal
 * when message, level and timestamp all match. hashCode uses the same three fields, so equal
 * events hash alike.
 */
package org.solmerio.engine.core.logging;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One logged event as it is passed on and stored: message, level and time. */
public class LoggingEventTransport {

	/** The message. */
	@JsonProperty("message")
	private final String message;

	/** The level. */
	@JsonProperty("level")
	private final ELogLevel level;

	/** The time (milliseconds since the epoch). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public LoggingEventTransport(@JsonProperty("message") String message, @JsonProperty("level") ELogLevel level,
			@JsonProperty("timestamp") long timestamp) {
		this.message = message;
		this.level = level;
		this.timestamp = timestamp;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the time (milliseconds since the epoch). */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Subclass instances also pass the instanceof test. Objects.equals lets a null message
		// equal only another null message.
		return other instanceof LoggingEventTransport && timestamp == ((LoggingEventTransport) other).timestamp
				&& level == ((LoggingEventTransport) other).level
				&& Objects.equals(message, ((LoggingEventTransport) other).message);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(message, level, timestamp);
	}
}
