package com.melnevo.index.backup.read;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.backup.EBackupStatus;

import org.solmerio.engine.core.logging.LoggingEventTransport;

/** The outcome of a backup import: overall and per project. */
public class BackupImportStatus {

	/** The overall status. */
	private EBackupStatus status = EBackupStatus.SUCCESS;

	/** The overall message. */
	private String statusMessage = "";

	/** The overall log. */
	private final List<LoggingEventTransport> logs = new ArrayList<>();

	/** The outcome per project. */
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	/** Returns the overall status. */
	public EBackupStatus getStatus() {
		return status;
	}

	/** Returns the overall message. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Sets the overall status and message. */
	void setStatus(EBackupStatus status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

	/** Returns the overall log. */
	public List<LoggingEventTransport> getLogs() {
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
			if (progress.status == EBackupStatus.SUCCESS) {
				imported.add(progress.project);
			}
		}
		return imported;
	}

	/** The outcome of the import of one project. */
	public static class ImportProgress {

		/** The project. */
		private final String project;

		/** The status. */
		private final EBackupStatus status;

		/** The message. */
		private final String statusMessage;

		/** The log. */
		private final List<LoggingEventTransport> logs = new ArrayList<>();

		/** Constructor. */
		ImportProgress(String project, EBackupStatus status, String statusMessage) {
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
