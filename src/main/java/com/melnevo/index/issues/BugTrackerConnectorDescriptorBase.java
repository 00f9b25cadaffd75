/*
 * Common base of the issue-tracker connectors. It fixes the connector's value type to MelnevoIssue
 * and its kind to EIssueTracker. Subclasses pass their tracker constant up, set up their own
 * credentials, and say how custom fields are fetched. The GitHub connector returns none; the Jira
 * connector asks its server.
 */
package com.melnevo.index.issues;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * The base of the connectors to issue trackers.
 *
 * @param <S>
 *            the type of the system the connector opens
 */
public abstract class BugTrackerConnectorDescriptorBase<S> extends ConnectorDescriptorBase<S, MelnevoIssue, EIssueTracker> {

	/** Constructor. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTracker) {
		super(issueTracker);
	}

	/** {@inheritDoc} */
	@Override
	public EConnectorType getConnectorType() {
		// Every subclass reports the same connector type, whatever tracker it was built for.
		return EConnectorType.ISSUE_TRACKER;
	}

	/** Returns the names of the issue tracker's own (not built-in) custom fields, by field id. */
	public abstract Map<String, String> fetchCustomFields() throws IOException, URISyntaxException, BugTrackerException;
}
