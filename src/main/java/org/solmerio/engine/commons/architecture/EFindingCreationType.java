/*
 * Lists the levels of finding creation for an architecture assessment, each adding to the one
 * before, together with the label shown to users.
 */
package org.solmerio.engine.commons.architecture;

/** Which findings an architecture creates for its assessment. */
public enum EFindingCreationType {

	/** No findings. */
	NONE("None"),

	/** A finding for each violation. */
	VIOLATIONS("Violations"),

	/** A finding for each violation and each orphan. */
	VIOLATIONS_AND_ORPHANS("Violations and orphans");

	/** The name shown to users. */
	private final String readableName;

	/** Constructor. */
	EFindingCreationType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
