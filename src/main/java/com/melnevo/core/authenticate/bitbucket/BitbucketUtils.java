/*
 * Builds the index keys of Bitbucket Cloud app installation access tokens and removes the token of
 * an installation.
 */
package com.melnevo.core.authenticate.bitbucket;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

/** Helpers for the Bitbucket Cloud app. */
public class BitbucketUtils {

	/** Returns the key of the access token of an installation. */
	public static String getInstallationTokenKey(String username, String clientKey) {
		// The key joins a fixed prefix, the user name and the client key; for example, "u1" and
		// "k1" give "bitbucket-cloud/u1/k1".
		return "bitbucket-cloud/" + username + "/" + clientKey;
	}

	/** Removes the access token of the installation. */
	public static void removeInstallationToken(AccessTokenIndex accessTokenIndex, String username, String clientKey)
			throws StorageException {
		accessTokenIndex.removeValue(getInstallationTokenKey(username, clientKey));
	}
}
