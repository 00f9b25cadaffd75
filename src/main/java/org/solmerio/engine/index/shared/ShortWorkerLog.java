package org.solmerio.engine.index.shared;

import org.solmerio.engine.core.logging.ELogLevel;

/** The short form of an entry of a worker log. */
public class ShortWorkerLog extends ShortLogEntryBase {

	/** Constructor for deserialization. */
	private ShortWorkerLog() {
		super();
	}

	/** Constructor. */
	public ShortWorkerLog(long timestamp, ELogLevel level, String message) {
		super(timestamp, level, message);
	}
}
