/*
 * Immutable rule value serialized by Jackson through its annotated fields. Description and
 * analysis group reach the JSON even though only the name has a getter.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A rule (finding type) that the server checks: its name, description and analysis group. */
public class Rule {

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** The analysis group. */
	@JsonProperty("analysisGroup")
	private final String analysisGroup;

	/** Constructor. */
	public Rule(String name, String description, String analysisGroup) {
		this.name = name;
		this.description = description;
		this.analysisGroup = analysisGroup;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
