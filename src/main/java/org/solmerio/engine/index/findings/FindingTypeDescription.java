/*
 * A finding type's name, meaning and analysis group, serialized by Jackson through its annotated
 * fields and constructor; it offers no getters.
 */
package org.solmerio.engine.index.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The description of a finding type of a project: its name, what it means and the analysis group it belongs to. */
public class FindingTypeDescription {

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** The analysis group. */
	@JsonProperty("analysisGroup")
	private final String analysisGroup;

	/** Constructor of a description that says nothing but the name. */
	public FindingTypeDescription(String name) {
		// Description and analysis group become empty strings, not null.
		this(name, "", "");
	}

	/** Constructor. */
	@JsonCreator
	public FindingTypeDescription(@JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("analysisGroup") String analysisGroup) {
		this.name = name;
		this.description = description;
		this.analysisGroup = analysisGroup;
	}
}
