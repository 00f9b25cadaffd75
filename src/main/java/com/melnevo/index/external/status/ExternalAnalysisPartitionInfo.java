/*
 * An immutable summary of one partition, built by the status index; it has no getters, and its
 * private fields are written out through their JSON property annotations.
 */
package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A partition of external uploads: its name, number of upload commits and the time of its latest upload. */
public class ExternalAnalysisPartitionInfo {

	/** The partition name. */
	@JsonProperty("partition")
	private final String partition;

	/** The number of commits with uploads into the partition. */
	@JsonProperty("uploadCount")
	private final int uploadCount;

	/** The timestamp of the latest upload commit. */
	@JsonProperty("lastUploadTimestamp")
	private final long lastUploadTimestamp;

	/** Constructor. */
	public ExternalAnalysisPartitionInfo(String partition, int uploadCount, long lastUploadTimestamp) {
		// The values are taken as given; the status index passes the number of commits and the
		// largest commit timestamp.
		this.partition = partition;
		this.uploadCount = uploadCount;
		this.lastUploadTimestamp = lastUploadTimestamp;
	}
}
