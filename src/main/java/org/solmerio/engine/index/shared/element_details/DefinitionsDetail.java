/*
 * Collects preprocessor definitions as strings in insertion order. The list starts empty and is
 * written to JSON under "definitions".
 */
package org.solmerio.engine.index.shared.element_details;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Preprocessor definitions ("NAME" or "NAME=VALUE"), e.g. of the analysis profile or a compile command. */
public class DefinitionsDetail extends TokenElementDetailBase {

	/** The definitions. */
	@JsonProperty("definitions")
	private final List<String> definitions = new ArrayList<>();

	/** Returns the definitions. */
	public List<String> getDefinitions() {
		return definitions;
	}

	/** Adds a definition. */
	public void addDefinition(String definition) {
		// Appends without checks, so duplicates and null are kept.
		definitions.add(definition);
	}
}
