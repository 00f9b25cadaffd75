/*
 * Server option holding the settings of the GitHub OAuth application. It is read from the option
 * index and checked with validate before use. The public fields are the stored state; the
 * first-login fields control whether unknown GitHub users get accounts and which groups they join.
 */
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

	/**
	 * The URL of the GitHub server, where the OAuth flow runs; its REST API is found from it, as the GitHub client
	 * does (api.github.com for github.com, else /api/v3 on the server).
	 */
	public String url;

	/** The name of the application in its addresses on GitHub (github.com/apps/NAME). */
	public String urlName;

	/** The OAuth client id of the application. */
	public String clientId;

	/** The OAuth client secret of the application. */
	public String clientSecret;

	/** The secret that signs the web hook events of the application, or null if they are not signed. */
	public String webhookSecret;

	/** Whether GitHub users unknown here get an account on their first login. */
	public boolean createUserOnFirstLogin;

	/** The groups that users created on their first login join. */
	public Set<String> groups = new TreeSet<>();

	/** Returns the name of the application in its addresses on GitHub. */
	public String getUrlName() {
		return urlName;
	}

	/** Returns the groups that users created on their first login join. */
	public Set<String> getGroups() {
		// Returns the live set, so changes by the caller alter this option object; it starts as an
		// empty sorted set.
		return groups;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Only the URL, client id and client secret are required; urlName and webhookSecret may
		// stay null.
		if (url == null || clientId == null || clientSecret == null) {
			return "The URL, client id and client secret of the GitHub application are required.";
		}
		// Null means valid; any other value is the error message, which loadConfiguredApplication
		// treats as unconfigured.
		return null;
	}
}
