/*
 * Reads every issue of one GitHub repository through the egit client and maps it to MelnevoIssue.
 * The configured account name is resolved to stored credentials in init, and validate and
 * fetchIssues depend on it. Until init has run, credentials is null. validate only proves that
 * fetchIssues succeeds and turns a tracker failure into a configuration error. The repository
 * owner and name come from the path of the credentials' address, and the access token from its
 * password.
 */
package com.melnevo.index.issues.github;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * The connector to the issues of a GitHub repository. The repository's web address (https://SERVER/OWNER/NAME) and
 * the access token (as password) are the stored credentials named by the option "Account".
 */
public class GitHubIssuesConnectorDescriptor extends BugTrackerConnectorDescriptorBase<ExternalCredentials> {

	/** The name of the stored credentials. */
	@ConfigExposed(name = "Account", description = "The stored credentials that give the repository and the access token.", required = true, changeRequiresReAnalysis = true)
	private String account;

	/** The credentials, set by {@link #init(ConfigurationInitializationContext)}. */
	private ExternalCredentials credentials;

	/** Constructor. */
	public GitHubIssuesConnectorDescriptor() {
		super(EIssueTracker.GITHUB);
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return "Reads the issues of a GitHub repository.";
	}

	/** {@inheritDoc} */
	@Override
	public String getUrl() {
		return "https://github.com";
	}

	/** {@inheritDoc} */
	@Override
	protected void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Must run before validate or fetchIssues, which read credentials.uri and
		// credentials.password.
		credentials = context.getRequiredExternalCredentials(account);
	}

	/** Checks that the repository's issues can be read. */
	@Override
	public void validate() throws ProjectConfigurationException {
		try {
			// The full issue list is fetched only as a reachability check, and its result is
			// thrown away.
			fetchIssues();
		} catch (BugTrackerException e) {
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
	}

	/** GitHub issues have no custom fields. */
	@Override
	public Map<String, String> fetchCustomFields() {
		return Map.of();
	}

	/** Returns the issues of the repository, open and closed, by number. */
	public List<MelnevoIssue> fetchIssues() throws BugTrackerException {
		URI repository = URI.create(credentials.uri);
		String[] path = repository.getPath().replaceFirst("^/", "").split("/");
		GitHubClient client = GitHubClient.createClient(credentials.uri);
		// URI.getPort is -1 when the address names no port, so the client from createClient is
		// kept in that case.
		if (repository.getPort() != -1) {
			// The client's factory keeps the host only; a server on its own port is addressed fully.
			client = new GitHubClient(repository.getHost(), repository.getPort(), repository.getScheme());
		}
		// The stored password is sent as the OAuth2 token, not as a login password.
		client.setOAuth2Token(credentials.password);
		List<MelnevoIssue> issues = new ArrayList<>();
		try {
			// The state filter "all" asks for open and closed issues alike, not just the open
			// ones.
			for (Issue issue : new IssueService(client).getIssues(path[0], path[1],
					Map.of(IssueService.FILTER_STATE, "all"))) {
				// The issue number becomes the id. The assignee's login is used, or null when the
				// issue has no assignee. The last field is always null for GitHub.
				issues.add(new MelnevoIssue(String.valueOf(issue.getNumber()), issue.getTitle(), issue.getState(),
						issue.getAssignee() == null ? null : issue.getAssignee().getLogin(), issue.getHtmlUrl(), null));
			}
		} catch (IOException e) {
			// Only IOException is turned into BugTrackerException, and the message carries the
			// repository address and the cause's message.
			throw new BugTrackerException("Could not read the issues of " + credentials.uri + ": " + e.getMessage(), e);
		}
		return issues;
	}
}
