/*
 * Wraps a repository log entry, possibly null, so that it can be written to and read from JSON as
 * part of a slide's render data.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;

/**
 * A repository log entry (with its author resolved to a user) kept in a slide's render data, or none. The slide is
 * stored with the report, so the entry is kept as its JSON-able values only.
 */
public class WrappedLogEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The entry, or null. */
	@JsonProperty("logEntry")
	private final UserResolvedRepositoryLogEntry logEntry;

	/** Constructor. */
	@JsonCreator
	public WrappedLogEntry(@JsonProperty("logEntry") UserResolvedRepositoryLogEntry logEntry) {
		// The entry is kept exactly as given, and null is allowed.
		this.logEntry = logEntry;
	}
}
