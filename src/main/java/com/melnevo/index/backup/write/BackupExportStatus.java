package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.EBackupStatus;

import java.util.ArrayList;
import java.util.List;

/** A backup export: its options and how far it got. */
public class BackupExportStatus {

	/** The options. */
	@JsonProperty("options")
	private BackupExportOptions options;

	/** The status. */
	@JsonProperty("status")
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	/** The message: what failed, or where the backup was written. */
	@JsonProperty("statusMessage")
	private String statusMessage = "";

	/** The ids of the exported projects. */
	@JsonProperty("exportedProjects")
	private List<String> exportedProjects = new ArrayList<>();

	/** Constructor for deserialization. */
	private BackupExportStatus() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public BackupExportStatus(BackupExportOptions options) {
		this.options = options;
	}

	/** Returns the options. */
	public BackupExportOptions getOptions() {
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

	/** Returns the ids of the exported projects. */
	public List<String> getExportedProjects() {
		return exportedProjects;
	}
}
