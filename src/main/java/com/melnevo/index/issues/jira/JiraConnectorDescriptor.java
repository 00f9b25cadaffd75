/*
 * Connects to one Jira project through JiraHttpUtils. init resolves the account option to stored
 * credentials, and every other call sends that address, user name and password along with the
 * project key. validate checks that the configured key is among the server's projects. The other
 * methods fetch the custom field names and search the project's issues. Calls made before init
 * find credentials null.
 */
package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.shared.MelnevoIssue;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;

/**
 * The connector to the issues of a Jira project. The server's location, user name and password are the stored
 * credentials named by the option "Account".
 */
public class JiraConnectorDescriptor extends BugTrackerConnectorDescriptorBase<ExternalCredentials> {

	/** The name of the stored credentials. */
	@ConfigExposed(name = "Account", description = "The stored credentials that give the location of the Jira server.", required = true, changeRequiresReAnalysis = true)
	private String account;

	/** The key of the Jira project. */
	@ConfigExposed(name = "Project key", description = "The key of the Jira project whose issues are read.", required = true, changeRequiresReAnalysis = true)
	private String projectKey;

	/** The credentials, set by {@link #init(ConfigurationInitializationContext)}. */
	private ExternalCredentials credentials;

	/** Constructor. */
	public JiraConnectorDescriptor() {
		super(EIssueTracker.JIRA);
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return "Reads the issues of a Jira project.";
	}

	/** {@inheritDoc} */
	@Override
	public String getUrl() {
		return "https://www.atlassian.com/software/jira";
	}

	/** {@inheritDoc} */
	@Override
	protected void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Has to run before validate, fetchCustomFields or fetchIssues, since all of them read the
		// credentials.
		credentials = context.getRequiredExternalCredentials(account);
	}

	/** Checks that the server knows the project. */
	@Override
	public void validate() throws ProjectConfigurationException {
		try {
			// The lookup's result is a map keyed by project key, and the check is an exact
			// containsKey on the configured key.
			if (!JiraHttpUtils.getProjectNamesByKey(new ArrayList<>(), credentials.uri, credentials.username,
					credentials.password).containsKey(projectKey)) {
				// This exception is thrown inside the try, but the catch only handles
				// BugTrackerException, so it propagates unchanged with its own message.
				throw new ProjectConfigurationException(
						"Jira project '" + projectKey + "' not found at " + credentials.uri);
			}
		} catch (BugTrackerException e) {
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> fetchCustomFields() throws BugTrackerException {
		// Unlike the GitHub connector, this may fail with BugTrackerException when the server
		// cannot be read.
		return JiraHttpUtils.getCustomFieldNamesById(credentials.uri, credentials.username, credentials.password);
	}

	/** Returns the issues of the project. */
	public List<MelnevoIssue> fetchIssues() throws BugTrackerException {
		// The project key limits the search to the configured project, and any failure arrives as
		// BugTrackerException.
		return JiraHttpUtils.searchIssues(credentials.uri, credentials.username, credentials.password, projectKey);
	}
}
