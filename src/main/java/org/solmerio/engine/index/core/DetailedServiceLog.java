/*
 * Full form of a service log entry. It adds no fields, so its JSON is exactly that of the detailed
 * base entry.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.core.logging.ELogLevel;

/** An entry of a service log with its details. */
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** Constructor for deserialization. */
	private DetailedServiceLog() {
		super();
	}

	/** Constructor. */
	public DetailedServiceLog(long timestamp, ELogLevel level, String message, String details) {
		super(timestamp, level, message, details);
	}
}
