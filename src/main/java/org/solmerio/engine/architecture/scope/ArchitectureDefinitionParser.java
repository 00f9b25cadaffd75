/*
 * Wraps a uniform path and text so they can be parsed later with ArchitectureDefinitionReader.
 */
package org.solmerio.engine.architecture.scope;

import org.solmerio.engine.core.core.SolmeRioException;

/** Parses the text of an architecture file, see {@link ArchitectureDefinitionReader}. */
public class ArchitectureDefinitionParser {

	/** The uniform path of the architecture. */
	private final String uniformPath;

	/** The text. */
	private final String text;

	/** Constructor. */
	public ArchitectureDefinitionParser(String uniformPath, String text) {
		this.uniformPath = uniformPath;
		this.text = text;
	}

	/** Returns the architecture; throws if the text is no valid architecture. */
	public ArchitectureDefinition parse() throws SolmeRioException {
		// Reads the text anew on every call, each time returning a new architecture.
		return ArchitectureDefinitionReader.read(uniformPath, text);
	}
}
