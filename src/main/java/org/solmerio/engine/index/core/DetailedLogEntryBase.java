/*
 * Adds optional details to a short log entry, plus a package-private setter of the timestamp that
 * LogIndexBase uses to keep timestamps unique before storing.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.ShortLogEntryBase;

/**
 * The full form of a log entry: the short form plus the details (e.g. a stack trace). This is
 * what a log index stores; the short form is read from the same JSON.
 */
public abstract class DetailedLogEntryBase extends ShortLogEntryBase {

	/** The details, e.g. a stack trace, or null. */
	private String details;

	/** Constructor for deserialization. */
	protected DetailedLogEntryBase() {
		super();
	}

	/** Constructor. */
	protected DetailedLogEntryBase(long timestamp, ELogLevel level, String message, String details) {
		super(timestamp, level, message);
		this.details = details;
	}

	/** Returns the details, e.g. a stack trace, or null. */
	public String getDetails() {
		return details;
	}

	/** Moves the entry to another time, so that it gets a timestamp not yet used in its index. */
	/* package */ void setTimestamp(long timestamp) {
		// Changes the entry itself, so a caller of LogIndexBase.addEntry sees the timestamp the
		// entry was actually stored under.
		this.timestamp = timestamp;
	}
}
