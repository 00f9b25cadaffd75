/*
 * Holds a named group of external findings, read from JSON with unknown properties ignored, whose
 * mapping is a regular expression over finding type ids. contains decides whether a type id
 * belongs to the group. validateIdentifiers reports the first missing field only.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A group of external findings: the findings whose type id matches the group's mapping (a regular expression) belong
 * to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalAnalysisGroup {

	/** The group name. */
	@JsonProperty("groupName")
	private String groupName;

	/** The regular expression that the type ids of the group's findings match. */
	@JsonProperty("mapping")
	private String mapping;

	/** For JSON deserialization. */
	@SuppressWarnings("unused")
	private ExternalAnalysisGroup() {
		// Filled by Jackson.
	}

	/** Constructor. */
	public ExternalAnalysisGroup(String groupName, String mapping) {
		this.groupName = groupName;
		this.mapping = mapping;
	}

	/** Returns the {@link #groupName}. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the {@link #mapping}. */
	public String getMapping() {
		return mapping;
	}

	/** Returns whether the findings of the type id belong to the group. */
	public boolean contains(String typeId) {
		// The mapping is compiled on each call and must match the whole type id: mapping "PMD.*"
		// matches "PMD_x" but not "x_PMD". A null mapping matches nothing, and a malformed one
		// makes Pattern.compile throw PatternSyntaxException.
		return mapping != null && Pattern.compile(mapping).matcher(typeId).matches();
	}

	/** Returns the first problem of the name and mapping, if any. */
	public Optional<String> validateIdentifiers() {
		if (groupName == null || groupName.trim().isEmpty()) {
			return Optional.of("The group name must be given.");
		}
		// Only presence is checked: the mapping is not trimmed and not compiled, so a malformed
		// expression passes here.
		if (mapping == null || mapping.isEmpty()) {
			return Optional.of("The mapping must be given.");
		}
		return Optional.empty();
	}
}
