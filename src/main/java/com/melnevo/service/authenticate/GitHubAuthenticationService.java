/*
 * Completes a GitHub OAuth login. The code GitHub sends back is exchanged for an access token, and
 * GitHubUtils resolves that token to a user through the user, group and token indexes. The browser
 * is then redirected with a new session cookie. Unknown users, and users with a different
 * authenticator, go to the login page instead. The state parameter chooses the redirect target on
 * this server.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.service.webhook.GitHubServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.authentication.NotAuthenticatedException;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles the redirection when authenticating through GitHub OAuth.
 */
@Path("api/github/oauth")
public class GitHubAuthenticationService extends GitHubServiceBase {

	@GET
	@Operation(summary = "Handles the redirection of the GitHub OAuth authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist.", tags = "Voting Connectors")
	@RequiresNoLogin
	public Response authenticate(
			@Parameter(description = "The authentication code from GitHub.", required = true) @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to GitHub.") @QueryParam("state") String state)
			throws ServiceException, StorageException {

		GitHubApplicationDescription description = openApplicationDescription();

		// A failed token exchange surfaces as NotAuthenticatedException, not as an internal error.
		String accessToken = requestAccessToken(code, description);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class,
				null);

		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class,
				null);

		try {
			// The application description decides whether a missing user is created and which
			// groups it joins.
			Optional<User> user = GitHubUtils.getOrCreateAuthenticatedUser(
					accessToken,
					description.createUserOnFirstLogin,
					description.getGroups(),
					userIndex,
					userGroupIndex,
					oAuthTokenIndex,
					getServiceInfo().getMessageBroker());

			// An account that exists but is managed by another authenticator is not logged in
			// through GitHub.
			if (!user.isPresent()
					|| !user.get().getAuthenticator().startsWith("GitHubOAuth")) {
				return createRedirectResponseBuilder("/login.html").build();
			}

			return redirectToTarget(user.get(), state);
		} catch (AuthenticationToolServiceException e) {
			// Only failures reported as AuthenticationToolServiceException become internal errors;
			// storage errors pass through unchanged.
			throw new InternalServiceException(
					"Communication with GitHub failed", e);
		}
	}

	/**
	 * Requests the access token.
	 */
	private static String requestAccessToken(String code,
			GitHubApplicationDescription description) throws ServiceException {
		String accessToken;
		try {
			accessToken = GitHubUtils.requestAccessToken(code, description);
		} catch (ServiceCallException e) {
			throw new NotAuthenticatedException(
					"Failed to get access token from GitHub", e);
		}
		return accessToken;
	}

	/**
	 * Performs the redirect to the target page.
	 */
	private Response redirectToTarget(User user, String state)
			throws StorageException {
		String redirectionTarget = state;
		// Stripping can leave nothing, e.g. state "///" becomes "", so emptiness is tested again
		// below and then falls back to dashboard.html.
		if (!StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = stripLeadingSeparators(redirectionTarget);
		}
		if (StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = "dashboard.html";
		}

		// The leading slash plus the stripped target keeps the redirect on this server: state
		// "//other.host/x" becomes "other.host/x" and redirects to "/other.host/x", not to the
		// protocol-relative "//other.host/x".
		Response.ResponseBuilder responseBuilder = createRedirectResponseBuilder("/"
				+ redirectionTarget);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		// The authentication handler builds the response, adding the session cookie for the user
		// to the redirect.
		return getServiceInfo()
				.getAuthenticationRequestHandler()
				.createSessionCookieHeader(user, responseBuilder,
						getServiceInfo().getServerConfiguration(),
						sessionIndex, true);
	}

	/**
	 * Removes leading path separators, whitespace and control characters, so
	 * that the target is resolved as a path on this server.
	 */
	private static String stripLeadingSeparators(String target) {
		int start = 0;
		while (start < target.length()) {
			char c = target.charAt(start);
			// Stops at the first character that is not a forward slash, backslash, whitespace or
			// control character; e.g. a leading space, backslash and slash before "a.html" are all
			// removed, yielding "a.html".
			if (c != '/' && c != '\\' && !Character.isWhitespace(c)
					&& !Character.isISOControl(c)) {
				break;
			}
			start++;
		}
		return target.substring(start);
	}

}
