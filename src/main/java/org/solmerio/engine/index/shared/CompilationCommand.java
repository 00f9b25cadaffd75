/*
 * Carries only the command-line definitions of a file's compile command; Jackson fills the field
 * directly, since the class has no setter or constructor for it.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The compile command of a file, as far as it matters for preprocessing: its definitions. */
public class CompilationCommand {

	/** The definitions given on the command line. */
	@JsonProperty("definitions")
	private DefinitionsDetail definitions;

	/** Returns the definitions, or null. */
	public DefinitionsDetail getDefinitions() {
		// Null when the JSON read had no "definitions" property.
		return definitions;
	}
}
