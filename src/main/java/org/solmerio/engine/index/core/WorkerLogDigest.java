/*
 * A stored group of worker log entries that share level and message, with the timestamps of all
 * entries of that group, serialized by Jackson.
 */
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;

/** A group of worker log entries with the same level and message, and the timestamps of its entries. */
public class WorkerLogDigest {

	/** The level of the entries. */
	private ELogLevel level;

	/** The message of the entries. */
	private String message;

	/** The timestamps of the entries, oldest first. */
	private List<Long> timestamps = new ArrayList<>();

	/** Constructor for deserialization. */
	private WorkerLogDigest() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public WorkerLogDigest(ELogLevel level, String message, List<Long> timestamps) {
		this.level = level;
		this.message = message;
		// The list is copied, so later changes to the caller's list do not reach the digest.
		this.timestamps = new ArrayList<>(timestamps);
	}

	/** Returns the level of the entries. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the message of the entries. */
	public String getMessage() {
		return message;
	}

	/** Returns the timestamps of the entries, oldest first. */
	public List<Long> getTimestamps() {
		// The internal list is returned without a copy; the index code copies it before changing
		// it.
		return timestamps;
	}
}
