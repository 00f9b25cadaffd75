package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Provide details about the hit area in the commit view */
@ExportToTypeScript
public class CommitResultInfo implements IResultInfo {
	/** The repository log entry */
	@JsonProperty("logEntry")
	private final UserResolvedRepositoryLogEntry logEntry;

	/** Getter */
	public UserResolvedRepositoryLogEntry getLogEntry() {
		return logEntry;
	}

	/** Constructor */
	public CommitResultInfo(UserResolvedRepositoryLogEntry logEntry) {
		// The given entry is stored by reference and serialized under logEntry.
		this.logEntry = logEntry;
	}
}
