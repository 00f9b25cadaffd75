/*
 * Runs the GitHub OAuth login. loadConfiguredApplication reads and checks the application option
 * and remembers it in a static field. requestAccessToken trades a redirect code for a token.
 * getOrCreateAuthenticatedUser reads the GitHub user with that token through the remembered
 * application and maps it to a local account. That application must therefore have been loaded
 * successfully earlier in the process.
 */
package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.UserService;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/** Logs users in through the configured GitHub application (OAuth). */
public class GitHubUtils {

	/** The prefix of the authenticator of users who log in with GitHub. */
	public static final String AUTHENTICATOR_PREFIX = "GitHubOAuth";

	/** The application loaded last, whose API later calls talk to. */
	private static volatile GitHubApplicationDescription configuredApplication;

	/**
	 * Loads the configured GitHub application; if there is none, throws the exception that the
	 * factory makes from the message.
	 */
	public static <E extends Exception> GitHubApplicationDescription loadConfiguredApplication(
			ServerOptionIndex optionIndex, Function<String, E> exceptionFactory) throws StorageException, E {
		// A missing option and one failing validate both throw the caller's exception, so each
		// caller chooses the error type.
		GitHubApplicationDescription description = optionIndex.getOption(GitHubApplicationDescription.OPTION_NAME,
				GitHubApplicationDescription.class);
		if (description == null || description.validate() != null) {
			throw exceptionFactory.apply("No GitHub application is configured (server option "
					+ GitHubApplicationDescription.OPTION_NAME + ").");
		}
		// Stored only after validation passes; the field is volatile, so requests on other threads
		// see the latest application.
		configuredApplication = description;
		return description;
	}

	/** Exchanges the code of the OAuth redirect for an access token of the application. */
	public static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceCallException {
		// Each value is form-encoded; a null code is sent as an empty value rather than the text
		// "null".
		String form = "client_id=" + encode(description.clientId) + "&client_secret="
				+ encode(description.clientSecret) + "&code=" + encode(StringUtils.emptyIfNull(code));
		HttpRequest request = HttpRequest
				.newBuilder(URI.create(StringUtils.stripSuffix(description.url, "/") + "/login/oauth/access_token"))
				.header("Accept", "application/json").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		try {
			// A new client is built for each call with a 10-second connect timeout; the request
			// itself sets no timeout.
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
					.send(request, HttpResponse.BodyHandlers.ofString());
			JsonNode answer = JsonUtils.deserializeFromJson(response.body(), JsonNode.class);
			// A status 200 answer without access_token also counts as refused; the message uses
			// GitHub's error field, else the status.
			if (response.statusCode() != 200 || !answer.hasNonNull("access_token")) {
				throw new ServiceCallException("GitHub refused the code: " + answer.path("error").asText(
						"HTTP status " + response.statusCode()), null);
			}
			return answer.get("access_token").asText();
		} catch (IOException | SolmeRioException e) {
			throw new ServiceCallException("Could not reach GitHub: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping, so callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Interrupted while talking to GitHub", e);
		}
	}

	/**
	 * Returns the user of this server who owns the GitHub access token: the user with the GitHub
	 * login as name. Unknown users are created if asked for, in the given groups, and are logged in
	 * with GitHub from then on; else, and for a user who logs in otherwise, none is returned. The
	 * token is kept for the user.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, boolean createUserOnFirstLogin,
			Set<String> groups, UserIndex userIndex, UserGroupIndex userGroupIndex, OAuthTokenIndex oAuthTokenIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		org.eclipse.egit.github.core.User gitHubUser;
		try {
			// Needs configuredApplication to be set; if loadConfiguredApplication never succeeded,
			// this throws NullPointerException, which is not caught here.
			URI server = URI.create(configuredApplication.url);
			GitHubClient client = GitHubClient.createClient(configuredApplication.url);
			if (server.getPort() != -1) {
				// The client's factory keeps the host only; a server on its own port is addressed fully.
				client = new GitHubClient(server.getHost(), server.getPort(), server.getScheme());
			}
			client.setOAuth2Token(accessToken);
			gitHubUser = new UserService(client).getUser();
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Could not read the GitHub user: " + e.getMessage(), e);
		}
		// The GitHub login is matched directly against local user names.
		User user = userIndex.getValue(gitHubUser.getLogin());
		if (user == null) {
			if (!createUserOnFirstLogin) {
				return Optional.empty();
			}
			// The display name splits at the first space, so "A B C" gives first name "A" and last
			// name "B C"; a missing name gives two empty parts.
			String[] names = StringUtils.emptyIfNull(gitHubUser.getName()).split(" ", 2);
			user = new User(gitHubUser.getLogin(), names[0], names.length > 1 ? names[1] : "",
					StringUtils.emptyIfNull(gitHubUser.getEmail()), AUTHENTICATOR_PREFIX + ":" + gitHubUser.getLogin());
			UserGroupUtils.addUserToGroups(user, groups, userGroupIndex);
			userIndex.setUser(user, messageBroker);
		} else if (!StringUtils.emptyIfNull(user.getAuthenticator()).startsWith(AUTHENTICATOR_PREFIX)) {
			return Optional.empty();
		}
		// The token is stored under the local user name for new and returning users alike,
		// replacing any earlier token.
		oAuthTokenIndex.setValue(user.getUsername(), accessToken);
		return Optional.of(user);
	}

	/** Encodes a form value. */
	private static String encode(String value) {
		// UTF-8 form encoding, which turns a space into "+".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
