/*
 * Fluent, Jackson-mapped settings of one backup import, read by BackupImportTrigger. Every setter
 * returns this, so calls chain. All flags default to false except createProjects, which defaults
 * to true. importUris starts empty and grows only through addImportUri.
 */
package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** What a backup import reads, and how. */
public class BackupImportOptions {

	/** Whether the global data of the backup is imported. */
	@JsonProperty("importGlobalData")
	private boolean importGlobalData;

	/** Whether the projects of the backup are created; otherwise their data goes into existing projects. */
	@JsonProperty("createProjects")
	private boolean createProjects = true;

	/** Whether the connectors of created projects are not validated. */
	@JsonProperty("skipValidation")
	private boolean skipValidation;

	/** Whether shadow mode is to be enabled after the import. */
	@JsonProperty("enableShadowMode")
	private boolean enableShadowMode;

	/** Whether the imported files are deleted after the import. */
	@JsonProperty("deleteAfterImport")
	private boolean deleteAfterImport;

	/** The backups to import: file URIs or URIs of temporary files. */
	@JsonProperty("importUris")
	private final List<URI> importUris = new ArrayList<>();

	/** Sets whether the global data is imported. */
	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		return this;
	}

	/** Returns whether the global data is imported. */
	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/** Sets whether the projects are created. */
	public BackupImportOptions setCreateProjects(boolean createProjects) {
		// When false, the trigger fails each project that does not already exist instead of
		// creating it, and leaves the stored project info of existing projects untouched.
		this.createProjects = createProjects;
		return this;
	}

	/** Returns whether the projects are created. */
	public boolean isCreateProjects() {
		return createProjects;
	}

	/** Sets whether the connectors of created projects are not validated. */
	public BackupImportOptions setSkipValidation(boolean skipValidation) {
		// The trigger passes the negation of this flag to ProjectCreator.createProject as its
		// validation flag, so true turns validation off. It has no effect when projects are not
		// created.
		this.skipValidation = skipValidation;
		return this;
	}

	/** Returns whether the connectors of created projects are not validated. */
	public boolean isSkipValidation() {
		return skipValidation;
	}

	/** Sets whether shadow mode is to be enabled after the import. */
	public BackupImportOptions setEnableShadowMode(boolean enableShadowMode) {
		// The trigger only logs a warning when this flag is set.
		this.enableShadowMode = enableShadowMode;
		return this;
	}

	/** Returns whether shadow mode is to be enabled after the import. */
	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	/** Sets whether the imported files are deleted after the import. */
	public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
		// Only URIs that name temporary files are deleted; plain file URIs are left in place.
		this.deleteAfterImport = deleteAfterImport;
		return this;
	}

	/** Returns whether the imported files are deleted after the import. */
	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	/** Adds a backup to import. */
	public BackupImportOptions addImportUri(URI uri) {
		// Duplicates are kept, so a backup added twice is imported twice.
		importUris.add(uri);
		return this;
	}

	/** Returns the backups to import. */
	public List<URI> getImportUris() {
		// The field itself is returned, so changes through this list change the options.
		return importUris;
	}
}
