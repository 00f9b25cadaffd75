package com.melnevo.service.system.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Single entry in the parse log overview data list. */
@ExportToTypeScript
public class ParseLogOverviewEntry {

	/** The name of the project this overview data is about. */
	@JsonProperty("projectName")
	private final String projectName;

	/** The ID of the project this overview data is about. */
	@JsonProperty("projectId")
	private final String projectId;

	/** The alias of the project. The alias may be null if none is defined. */
	@JsonProperty("projectAlias")
	@Nullable
	private final String projectAlias;

	/** The number of parse log entries available for the project. */
	@JsonProperty("numberOfEntries")
	private final int numberOfEntries;

	/** Constructor. */
	public ParseLogOverviewEntry(String projectName, String projectId, String projectAlias, int numberOfEntries) {
		// No values are checked here; projectAlias may be null for a project without an alias, and
		// every field is serialized to JSON exactly as passed.
		this.projectName = projectName;
		this.projectId = projectId;
		this.projectAlias = projectAlias;
		this.numberOfEntries = numberOfEntries;
	}
}
