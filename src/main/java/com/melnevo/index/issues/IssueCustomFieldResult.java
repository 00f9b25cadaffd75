/*
 * Holds the outcome of reading a tracker's custom fields for JSON transfer: either the field names
 * by id, or an error message with an empty map. It has no getters, so the values leave only
 * through the annotated fields.
 */
package com.melnevo.index.issues;

import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The custom fields of an issue tracker (names by field id), or the message why they could not be read. */
public class IssueCustomFieldResult {

	/** The names of the custom fields by id; empty if there is an error message. */
	@JsonProperty("customFields")
	private final Map<String, String> customFields;

	/** The error message, or null. */
	@JsonProperty("errorMessage")
	private final String errorMessage;

	/** Constructor of a result with custom fields. */
	public IssueCustomFieldResult(Map<String, String> customFields) {
		// Copies into a TreeMap, so the fields come out sorted by id and the caller's map is not
		// shared. A null map makes the TreeMap copy throw NullPointerException.
		this(new TreeMap<>(customFields), null);
	}

	/** Constructor of a failed result. */
	public IssueCustomFieldResult(String errorMessage) {
		this(new TreeMap<>(), errorMessage);
	}

	/** Constructor for deserialization. */
	@JsonCreator
	public IssueCustomFieldResult(@JsonProperty("customFields") Map<String, String> customFields,
			@JsonProperty("errorMessage") String errorMessage) {
		// This constructor, also used by Jackson, stores the map as given with no copy and no
		// sorting.
		this.customFields = customFields;
		this.errorMessage = errorMessage;
	}
}
