/*
 * Lists the option categories, each with the display name handed to user interfaces; an option
 * class is put into one through the OptionCategory annotation.
 */
package org.solmerio.engine.index.option;

/** The categories that options are grouped in. */
public enum EOptionCategory {

	/** Options for uploads of external analysis results. */
	EXTERNAL_UPLOADS("External Uploads");

	/** The name shown to the user. */
	private final String readableName;

	/** Constructor. */
	EOptionCategory(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to the user. */
	public String getReadableName() {
		return readableName;
	}
}
