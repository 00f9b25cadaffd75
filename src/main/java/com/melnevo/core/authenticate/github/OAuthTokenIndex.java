/*
 * Persistent global index of GitHub OAuth tokens keyed by local user name; GitHubUtils writes a
 * token on each GitHub login. Lookups return the token paired with its user name as an OAuthToken,
 * which holds both values without referring back to the index.
 */
package com.melnevo.core.authenticate.github;

import java.util.Optional;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The OAuth access tokens that users got from GitHub on their last login, by user name. */
public class OAuthTokenIndex extends ChangeTrackingValueIndexBase<String> implements IGlobalIndex {

	/** Constructor. */
	public OAuthTokenIndex() {
		// String.class tells the base index what type of values it stores.
		super(String.class);
	}

	/** Removes the token of the user (a revoked authorization). */
	public void removeToken(String username) throws StorageException {
		removeValue(username);
	}

	/** Returns the token of the user, if the user has one. */
	public Optional<OAuthToken> getUserOAuthToken(String username) throws StorageException {
		// An absent entry gives an empty Optional; a present one is paired with the user name it
		// was looked up by.
		return Optional.ofNullable(getValue(username)).map(token -> new OAuthToken(username, token));
	}

	/** The GitHub access token of a user. */
	public static class OAuthToken {

		/** The name of the user. */
		private final String username;

		/** The access token. */
		private final String token;

		/** Constructor. */
		public OAuthToken(String username, String token) {
			this.username = username;
			this.token = token;
		}

		/** Returns the name of the user. */
		public String getUsername() {
			return username;
		}

		/** Returns the access token. */
		public String getToken() {
			return token;
		}
	}
}
