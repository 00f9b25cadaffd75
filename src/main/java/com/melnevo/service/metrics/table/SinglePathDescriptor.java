/*
 * One row of a metric table, written by Jackson as uniformPath and container. Only the path has a
 * getter, so the folder flag reaches callers only through the JSON.
 */
package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A path of a metric table: a file or folder with its kind. */
public class SinglePathDescriptor {

	/** The uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Whether the path is a folder. */
	@JsonProperty("container")
	private final boolean container;

	/** Constructor. */
	public SinglePathDescriptor(String uniformPath, boolean container) {
		this.uniformPath = uniformPath;
		this.container = container;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}
}
