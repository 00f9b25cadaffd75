/*
 * An immutable record of one coverage source over an interval: its name, whether it is a
 * cross-annotation project, and the time and commit message of its first and last coverage. The
 * time is -1 when there was no coverage. Jackson writes it out through the annotated public
 * fields.
 */
package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A source of coverage (a partition or a cross-annotation project) with its first and last coverage in an interval. */
public class CoverageSourceInfo {

	/** The name of the partition or project. */
	@JsonProperty("name")
	public final String name;

	/** The time of the first coverage, or -1. */
	@JsonProperty("firstTimestamp")
	public final long firstTimestamp;

	/** The time of the last coverage, or -1. */
	@JsonProperty("lastTimestamp")
	public final long lastTimestamp;

	/** Whether the source is a cross-annotation project. */
	@JsonProperty("crossAnnotationProject")
	public final boolean crossAnnotationProject;

	/** The message of the commit of the first coverage. */
	@JsonProperty("firstMessage")
	public final String firstMessage;

	/** The message of the commit of the last coverage. */
	@JsonProperty("lastMessage")
	public final String lastMessage;

	/** Constructor. */
	public CoverageSourceInfo(String name, long firstTimestamp, long lastTimestamp, boolean crossAnnotationProject,
			String firstMessage, String lastMessage) {
		// Takes the values as given; nothing checks the messages against the timestamps.
		this.name = name;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.crossAnnotationProject = crossAnnotationProject;
		this.firstMessage = firstMessage;
		this.lastMessage = lastMessage;
	}
}
