/*
 * Full form of a worker log entry and the detailed type of CriticalEventWorkerLogIndex. It adds no
 * fields to the detailed base entry.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.core.logging.ELogLevel;

/** An entry of a worker log with its details. */
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/** Constructor for deserialization. */
	private DetailedWorkerLog() {
		super();
	}

	/** Constructor. */
	public DetailedWorkerLog(long timestamp, ELogLevel level, String message, String details) {
		super(timestamp, level, message, details);
	}
}
