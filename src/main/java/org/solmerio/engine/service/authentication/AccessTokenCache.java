/*
 * An in-memory map from the hash of encoded Basic credentials to the user name those credentials
 * proved, so repeated requests skip the password check. The request handler reaches it through
 * SynchronizedCacheAccess, and clear() drops every entry.
 */
package org.solmerio.engine.service.authentication;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.ICache;

/** The user names of HTTP Basic credentials that were right, by the hash of the credentials. */
public class AccessTokenCache implements ICache {

	/** The user names by credentials hash. */
	private final Map<String, String> usernames = new HashMap<>();

	/** Returns the user name of the credentials, or null. */
	public String get(String credentialsHash) {
		return usernames.get(credentialsHash);
	}

	/** Remembers the user name of the credentials. */
	public void put(String credentialsHash, String username) {
		usernames.put(credentialsHash, username);
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		usernames.clear();
	}
}
