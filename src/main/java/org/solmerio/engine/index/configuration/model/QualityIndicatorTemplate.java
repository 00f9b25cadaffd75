/*
 * Pairs a quality indicator's name with the names of its analysis groups, serialized by Jackson
 * under the field names.
 */
package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A quality indicator of a configuration template: its name and the names of its analysis groups. */
public class QualityIndicatorTemplate {

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The names of the analysis groups. */
	@JsonProperty("groupNames")
	private final List<String> groupNames = new ArrayList<>();

	/** Constructor. */
	public QualityIndicatorTemplate(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the names of the analysis groups. */
	public List<String> getGroupNames() {
		// Returns the field's own list, which starts empty, so names added through it become part
		// of the template.
		return groupNames;
	}
}
