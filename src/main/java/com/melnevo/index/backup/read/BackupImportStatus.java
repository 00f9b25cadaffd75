/*
 * Adds an overall log and a per-project outcome list to the common backup status. Both lists are
 * Jackson-mapped and appended to in place through their getters. The trigger adds one
 * ImportProgress per project of each backup. getImportedProjects then picks the ids whose outcome
 * is SUCCESS, in the order they were added.
 */
package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;

/** A backup import: its options and its outcome, overall and per project. */
public class BackupImportStatus extends BackupStatusBase<BackupImportOptions> {

	/** The overall log. */
	@JsonProperty("logs")
	private final List<LoggingEventTransport> logs = new ArrayList<>();

	/** The outcome per project. */
	@JsonProperty("projectProgress")
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	/** Constructor for deserialization. */
	private BackupImportStatus() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public BackupImportStatus(BackupImportOptions options) {
		super(options);
	}

	/** Returns the overall log. */
	public List<LoggingEventTransport> getLogs() {
		// The mutable list itself is returned, so callers add events directly to this status.
		return logs;
	}

	/** Returns the outcome per project. */
	public List<ImportProgress> getProjectProgress() {
		return projectProgress;
	}

	/** Returns the ids of the projects that were imported. */
	public List<String> getImportedProjects() {
		List<String> imported = new ArrayList<>();
		for (ImportProgress progress : projectProgress) {
			// Reads the nested class's private fields directly. FAILURE and IN_PROGRESS entries
			// are skipped, and a project imported twice is listed twice.
			if (progress.status == EBackupStatus.SUCCESS) {
				imported.add(progress.project);
			}
		}
		return imported;
	}

	/** The outcome of the import of one project. */
	public static class ImportProgress {

		/** The project. */
		@JsonProperty("project")
		private String project;

		/** The status. */
		@JsonProperty("status")
		private EBackupStatus status;

		/** The message. */
		@JsonProperty("statusMessage")
		private String statusMessage;

		/** The log. */
		@JsonProperty("logs")
		private final List<LoggingEventTransport> logs = new ArrayList<>();

		/** Constructor for deserialization. */
		private ImportProgress() {
			// Fields are set by Jackson.
		}

		/** Constructor. */
		public ImportProgress(String project, EBackupStatus status, String statusMessage) {
			// Status and message are fixed here; afterwards only the log list can change.
			this.project = project;
			this.status = status;
			this.statusMessage = statusMessage;
		}

		/** Returns the project. */
		public String getProject() {
			return project;
		}

		/** Returns the status. */
		public EBackupStatus getStatus() {
			return status;
		}

		/** Returns the message. */
		public String getStatusMessage() {
			return statusMessage;
		}

		/** Returns the log. */
		public List<LoggingEventTransport> getLogs() {
			return logs;
		}
	}
}
