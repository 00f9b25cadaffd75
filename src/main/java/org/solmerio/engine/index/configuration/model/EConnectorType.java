/*
 * Names the two kinds of connector that ConnectorDescriptorBase.getConnectorType returns, each
 * with a plural label shown to users.
 */
package org.solmerio.engine.index.configuration.model;

/** The kinds of external systems a connector reads from. */
public enum EConnectorType {

	/** A version control system. */
	SOURCE_CODE_REPOSITORY("Version Control Systems"),

	/** An issue tracker. */
	ISSUE_TRACKER("Issue Trackers");

	/** The name shown to users. */
	private final String name;

	/** Constructor. */
	EConnectorType(String name) {
		this.name = name;
	}

	/** Returns the name shown to users. */
	public String getName() {
		// Returns the label, not the enum constant's name.
		return name;
	}
}
