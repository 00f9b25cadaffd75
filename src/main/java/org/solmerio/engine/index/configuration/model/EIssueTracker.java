/*
 * Names the issue-tracker connectors. Through IConnectorEnum, each readable name becomes the name
 * that ConnectorDescriptorBase.getName reports for a connector.
 */
package org.solmerio.engine.index.configuration.model;

/** The issue trackers a project can read its issues from. */
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {

	/** Jira. */
	JIRA("Jira"),

	/** The issues of GitHub. */
	GITHUB("GitHub Issues");

	/** The readable name. */
	private final String readableName;

	/** Constructor. */
	EIssueTracker(String readableName) {
		this.readableName = readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		// This GITHUB reports "GitHub Issues", which is distinct from the "GitHub" of
		// ERepositoryConnector.GITHUB.
		return readableName;
	}
}
