package com.melnevo.core.authenticate.github;

import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.IOption;

/**
 * The GitHub application users log in with (OAuth), stored as the server option
 * {@value #OPTION_NAME}.
 */
public class GitHubApplicationDescription implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the server option. */
	public static final String OPTION_NAME = "github.application";

	/** The URL of the GitHub server, where the OAuth flow runs. */
	public String url;

	/** The URL of the GitHub server's REST API. */
	public String apiUrl;

	/** The OAuth client id of the application. */
	public String clientId;

	/** The OAuth client secret of the application. */
	public String clientSecret;

	/** Whether GitHub users unknown here get an account on their first login. */
	public boolean createUserOnFirstLogin;

	/** The groups that users created on their first login join. */
	public Set<String> groups = new TreeSet<>();

	/** Returns the groups that users created on their first login join. */
	public Set<String> getGroups() {
		return groups;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (url == null || apiUrl == null || clientId == null || clientSecret == null) {
			return "The URL, API URL, client id and client secret of the GitHub application are required.";
		}
		return null;
	}
}
