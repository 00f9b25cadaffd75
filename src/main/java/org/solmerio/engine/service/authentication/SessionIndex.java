/*
 * Keeps login sessions as two mappings keyed by a random hex token: the inherited value index
 * holds each token's expiry in milliseconds, and the store "users" holds its username.
 * createSession writes both mappings, getUsername reads the expiry before the user, and every
 * removal goes through removeValues so that both mappings are cleared together.
 */
package org.solmerio.engine.service.authentication;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The login sessions: the expiry time of each session token. The user of each token is kept in
 * a second store of this index.
 */
public class SessionIndex extends ChangeTrackingValueIndexBase<Long> implements IGlobalIndex {

	/** The source of session tokens. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Constructor. */
	public SessionIndex() {
		super(Long.class);
	}

	/** Creates a session for the user, valid until the expiry time, and returns its token. */
	public String createSession(String username, long expires) throws StorageException {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		// The 24 random bytes become a token of 48 lowercase hex characters.
		String token = HexFormat.of().formatHex(bytes);
		// The user is stored before the expiry, so a token has an expiry only once its user is
		// already there.
		openStore("users").put(StringUtils.stringToBytes(token), StringUtils.stringToBytes(username));
		setValue(token, expires);
		return token;
	}

	/** Returns the user of a valid (not expired) session, or null. */
	public String getUsername(String token) throws StorageException {
		Long expires = getValue(token);
		// The test is strict less-than, so a session whose expiry equals the current millisecond
		// is still valid.
		if (expires == null || expires < System.currentTimeMillis()) {
			return null;
		}
		byte[] username = openStore("users").get(StringUtils.stringToBytes(token));
		if (username == null) {
			return null;
		}
		return StringUtils.bytesToString(username);
	}

	/** Removes all sessions of the user. */
	public void removeSessionsOfUser(String username) throws StorageException {
		List<String> tokens = new ArrayList<>();
		// Tokens are only collected during the scan and removed afterwards, so the store is not
		// changed while it is being scanned.
		openStore("users").scan(new byte[0], (token, user) -> {
			if (username.equals(StringUtils.bytesToString(user))) {
				tokens.add(StringUtils.bytesToString(token));
			}
		});
		removeValues(tokens);
	}

	/** Removes the sessions of the tokens: their expiry times and their users. */
	@Override
	public void removeValues(Collection<String> tokens) throws StorageException {
		IStore users = openStore("users");
		for (String token : tokens) {
			// Users are removed first, then the inherited expiry entries.
			users.remove(StringUtils.stringToBytes(token));
		}
		super.removeValues(tokens);
	}
}
