/*
 * Adds nothing to the base entry. The private no-argument constructor serves deserialization, and
 * the public one sets all three fields.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.core.logging.ELogLevel;

/** The short form of an entry of a service log. */
public class ShortServiceLog extends ShortLogEntryBase {

	/** Constructor for deserialization. */
	private ShortServiceLog() {
		super();
	}

	/** Constructor. */
	public ShortServiceLog(long timestamp, ELogLevel level, String message) {
		super(timestamp, level, message);
	}
}
