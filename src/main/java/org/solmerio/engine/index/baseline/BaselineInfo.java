/*
 * Holds a baseline as a serializable value of name, description and timestamp, which can only be
 * read through getters once it is built.
 */
package org.solmerio.engine.index.baseline;

import java.io.Serializable;

/** A named point in time of a project; findings before it can be hidden as legacy. */
public class BaselineInfo implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while the fields stay as they are.
	 */
	private static final long serialVersionUID = 1L;

	/** The name, unique in the project. */
	private String name;

	/** A description. */
	private String description;

	/** The time in milliseconds. */
	private long timestamp;

	/** Constructor for JSON. */
	protected BaselineInfo() {
		// set through fields
	}

	/** Constructor. */
	public BaselineInfo(String name, String description, long timestamp) {
		// Nothing is checked: a null name or a negative timestamp is stored as given.
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the time in milliseconds. */
	public long getTimestamp() {
		return timestamp;
	}
}
