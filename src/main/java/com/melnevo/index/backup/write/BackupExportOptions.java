/*
 * Mutable options of a backup export, mapped to JSON by Jackson. Each setter returns this, so
 * calls can be chained. BackupExportTrigger reads the options back from the stored
 * BackupExportStatus when the job runs.
 */
package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.TreeSet;

/** What a backup export writes, and where. */
public class BackupExportOptions {

	/** Whether the global data (users, groups, roles, options, ...) is exported. */
	@JsonProperty("exportGlobalData")
	private boolean exportGlobalData;

	/** The ids (or aliases) of the exported projects. */
	@JsonProperty("includedProjects")
	private final Set<String> includedProjects = new TreeSet<>();

	/** The target: a file path or a URI of a temporary file. */
	@JsonProperty("backupTarget")
	private String backupTarget;

	/** Whether the local crypto key is used instead of the default key. */
	@JsonProperty("useLocalCryptoKey")
	private boolean useLocalCryptoKey;

	/** Sets whether the global data is exported. */
	public BackupExportOptions setExportGlobalData(boolean exportGlobalData) {
		this.exportGlobalData = exportGlobalData;
		return this;
	}

	/** Returns whether the global data is exported. */
	public boolean isExportGlobalData() {
		// This flag decides whether global stores are written, and it is also copied into the
		// "globalData" field of the archive's info entry.
		return exportGlobalData;
	}

	/** Adds a project to export. */
	public BackupExportOptions addIncludedProject(String project) {
		// The TreeSet keeps the entries sorted and drops duplicates. Adding a project twice
		// exports it once, and resolveProjects goes through the projects in alphabetical order.
		includedProjects.add(project);
		return this;
	}

	/** Returns the projects to export. */
	public Set<String> getIncludedProjects() {
		// Returns the live set, not a copy, so changes made through it change these options.
		return includedProjects;
	}

	/** Sets the target: a file path or a URI of a temporary file. */
	public BackupExportOptions setBackupTarget(String backupTarget) {
		// The value is not checked here. Only when the target is opened is it split: a value
		// starting with "tempfile:" goes to the TemporaryFileIndex, and anything else is used as a
		// file path.
		this.backupTarget = backupTarget;
		return this;
	}

	/** Returns the target. */
	public String getBackupTarget() {
		return backupTarget;
	}

	/** Sets whether the local crypto key is used instead of the default key. */
	public BackupExportOptions setUseLocalCryptoKey(boolean useLocalCryptoKey) {
		this.useLocalCryptoKey = useLocalCryptoKey;
		return this;
	}

	/** Returns whether the local crypto key is used instead of the default key. */
	public boolean isUseLocalCryptoKey() {
		return useLocalCryptoKey;
	}
}
