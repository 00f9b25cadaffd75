package org.solmerio.engine.service.authentication;

import java.security.SecureRandom;
import java.util.HexFormat;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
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
		String token = HexFormat.of().formatHex(bytes);
		openStore("users").put(StringUtils.stringToBytes(token), StringUtils.stringToBytes(username));
		setValue(token, expires);
		return token;
	}

	/** Returns the user of a valid (not expired) session, or null. */
	public String getUsername(String token) throws StorageException {
		Long expires = getValue(token);
		if (expires == null || expires < System.currentTimeMillis()) {
			return null;
		}
		byte[] username = openStore("users").get(StringUtils.stringToBytes(token));
		if (username == null) {
			return null;
		}
		return StringUtils.bytesToString(username);
	}
}
