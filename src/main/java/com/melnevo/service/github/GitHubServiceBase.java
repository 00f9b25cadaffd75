/*
 * Gives GitHub-facing services three helpers built on global indexes. The first loads the
 * configured GitHub application description from server options. The second builds a machine
 * client that combines that description with the access token index. The third returns the current
 * user's OAuth token.
 */
package com.melnevo.service.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.util.Optional;

import javax.ws.rs.NotAuthorizedException;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.InternalServiceException;

/**
 * Base class for services accessing a GitHub API.
 */
public abstract class GitHubServiceBase extends ApiBase {

	/**
	 * A new client is built on each call. The application description is loaded first, so any
	 * failure in loading the configuration is raised before the token index is opened.
	 */
	protected GithubMachineManClient getGithubMachineManClient() throws StorageException, InternalServiceException {
		GitHubApplicationDescription description = getGitHubApplicationDescription();
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class, null);
		return new GithubMachineManClient(description, accessTokenIndex);
	}

	protected OAuthTokenIndex.OAuthToken getOAuthToken() throws StorageException {
		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class, null);
		Optional<OAuthTokenIndex.OAuthToken> userOAuthToken = oAuthTokenIndex.getUserOAuthToken(getUser().getUsername());
		// An absent token becomes a JAX-RS not-authorized (401) error rather than a null, so
		// callers can use the returned token directly.
		if (!userOAuthToken.isPresent()) {
			throw new NotAuthorizedException("No valid GitHub OAuth token found for " + getUser().getUsername() + "!");
		}
		return userOAuthToken.get();
	}

	protected GitHubApplicationDescription getGitHubApplicationDescription()
			throws StorageException, InternalServiceException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		// The constructor reference tells the utility which exception type to raise for a
		// configuration problem, which is why this method declares InternalServiceException.
		return GitHubUtils.loadConfiguredApplication(optionIndex, InternalServiceException::new);
	}
}
