/*
 * The Jackson-mapped state shared by backup jobs: options of type O, a status that starts as
 * IN_PROGRESS with an empty message, and setStatus. setStatus replaces status and message
 * together, so they are always set as a pair.
 */
package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A backup export or import: its options, its status and the message that goes with it. */
public abstract class BackupStatusBase<O> {

	/** The options. */
	@JsonProperty("options")
	private O options;

	/** The status. */
	@JsonProperty("status")
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	/** The message. */
	@JsonProperty("statusMessage")
	private String statusMessage = "";

	/** Constructor for deserialization. */
	protected BackupStatusBase() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	protected BackupStatusBase(O options) {
		// Status and message keep their initial IN_PROGRESS and empty values until setStatus is
		// called.
		this.options = options;
	}

	/** Returns the options. */
	public O getOptions() {
		return options;
	}

	/** Returns the status. */
	public EBackupStatus getStatus() {
		return status;
	}

	/** Returns the message. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Sets the status and the message. */
	public void setStatus(EBackupStatus status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}
}
