/*
 * Holds the status record of one export, stored in BackupExportStatusIndex under the export id.
 * The trigger adds project ids as it writes each project, then sets the final status and message.
 */
package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A backup export: its options, how far it got (the message says what failed or where the backup was written) and
 * the exported projects.
 */
public class BackupExportStatus extends BackupStatusBase<BackupExportOptions> {

	/** The ids of the exported projects. */
	@JsonProperty("exportedProjects")
	private List<String> exportedProjects = new ArrayList<>();

	/** Constructor for deserialization. */
	private BackupExportStatus() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public BackupExportStatus(BackupExportOptions options) {
		// The base class keeps the options, and the trigger reads them back through getOptions.
		super(options);
	}

	/** Returns the ids of the exported projects. */
	public List<String> getExportedProjects() {
		// Returns the live list. The trigger appends each id right after that project's entries
		// are written, so after a failure the list holds only the projects completed before it.
		return exportedProjects;
	}
}
