/*
 * Keeps a registry of authenticators by name and checks passwords against a user's authenticator
 * string. The part of that string before the first colon names the authenticator, as in
 * "password:SALT:HASH" or "ldap:SERVER". Only the password authenticator ever accepts a password
 * itself; the external ones always refuse. Users imported from a directory server are instead
 * checked by binding at that server. The registry is filled once in the private constructor and
 * only read afterwards.
 */
package org.solmerio.engine.service.authentication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.ldap.LdapToolProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/** Knows the authenticators users can log in with. */
public class AuthenticationManager {

	/** The name of the password authenticator, which keeps a salted hash of the password. */
	public static final String PASSWORD_AUTHENTICATOR = "password";

	/** The name of the authenticator of blocked users, who cannot log in at all. */
	public static final String DENY_ALL_AUTHENTICATOR = "deny-all";

	/** The name of the authenticator of users imported from a directory server: "ldap:SERVER". */
	private static final String LDAP_AUTHENTICATOR = "ldap";

	/** The server log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The single instance. */
	private static final AuthenticationManager INSTANCE = new AuthenticationManager();

	/** The authenticators by name. */
	private final Map<String, IUserAuthenticator> authenticators = new HashMap<>();

	/** Constructor. */
	private AuthenticationManager() {
		// Map keys must equal the prefixes that getAuthenticatorName extracts.
		// PASSWORD_AUTHENTICATOR is also the prefix that generateNewAuthenticator writes, so
		// stored hashes are routed back to this authenticator.
		authenticators.put(PASSWORD_AUTHENTICATOR, new PasswordAuthenticator());
		authenticators.put(DENY_ALL_AUTHENTICATOR, new ExternalAuthenticator("Deny all", true));
		authenticators.put("SAML only", new ExternalAuthenticator("SAML", false));
		authenticators.put("GitHubOAuth", new ExternalAuthenticator("GitHub", false));
		authenticators.put(LDAP_AUTHENTICATOR, new ExternalAuthenticator("LDAP", false));
	}

	/** Returns the single instance. */
	public static AuthenticationManager getInstance() {
		return INSTANCE;
	}

	/** Returns the authenticator of that name, or null. */
	public IUserAuthenticator getAuthenticator(String name) {
		return authenticators.get(name);
	}

	/** Returns whether the user is blocked: the user's authenticator denies every login. */
	public static boolean isDenyAll(User user) {
		return DENY_ALL_AUTHENTICATOR.equals(getAuthenticatorName(user.getAuthenticator()));
	}

	/** Returns the name of the authenticator that an authenticator string belongs to. */
	public static String getAuthenticatorName(String authenticator) {
		if (authenticator == null) {
			return null;
		}
		// Only the first colon counts, so "password:SALT:HASH" gives the name "password". A string
		// without a colon, such as "deny-all", is its own name.
		int colon = authenticator.indexOf(':');
		if (colon < 0) {
			return authenticator;
		}
		return authenticator.substring(0, colon);
	}

	/** Returns whether the password is right for the user's authenticator string. */
	public boolean authenticate(String authenticator, String password) {
		IUserAuthenticator userAuthenticator = getAuthenticator(getAuthenticatorName(authenticator));
		// An authenticator name that is not registered gives false rather than an exception.
		return userAuthenticator != null && userAuthenticator.authenticate(authenticator, password);
	}

	/** Returns the user if the password is right for the user, else null (also for an unknown user). */
	public User authenticate(String username, String password, UserIndex userIndex, ServerOptionIndex optionIndex)
			throws StorageException {
		if (username == null) {
			return null;
		}
		User user = userIndex.getValue(username);
		// The user is accepted if either the registered authenticator or the directory server
		// accepts the password. For external authenticators the first check is always false, so
		// only the directory check can succeed for them.
		if (user == null || !(authenticate(user.getAuthenticator(), password)
				|| authenticateAtDirectory(user, password, optionIndex))) {
			return null;
		}
		return user;
	}

	/**
	 * Returns whether the password binds as the user's entry on the directory server that the user
	 * was imported from (authenticator "ldap:SERVER"), with that server's settings of group import.
	 */
	private static boolean authenticateAtDirectory(User user, String password, ServerOptionIndex optionIndex)
			throws StorageException {
		String authenticator = user.getAuthenticator();
		// The text after "ldap:" names the server passed to LdapToolProvider. A bare "ldap" has no
		// server and is refused here.
		if (authenticator == null || !authenticator.startsWith(LDAP_AUTHENTICATOR + ":")) {
			return false;
		}
		try {
			return LdapToolProvider.createGroupSource(optionIndex,
					optionIndex.getStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class, null),
					authenticator.substring(LDAP_AUTHENTICATOR.length() + 1)).authenticate(user.getUsername(), password);
		} catch (BadRequestException | AuthenticationToolServiceException e) {
			LOGGER.warn("Could not check the password of " + user.getUsername() + ": " + e.getMessage(), e);
			return false;
		}
	}

	/** Returns the authenticator strings users can be given on this server. */
	public List<String> getAuthenticatorNames(ServerOptionIndex optionIndex) {
		// The TreeSet sorts the names alphabetically, so the list order does not depend on HashMap
		// iteration.
		return new ArrayList<>(new TreeSet<>(authenticators.keySet()));
	}

	/** Keeps a salted PBKDF2 hash: "password:salt:hash", both Base64. */
	private static class PasswordAuthenticator implements IUserAuthenticator {

		/** The number of hash iterations. */
		private static final int ITERATIONS = 10000;

		/** The source of salts. */
		private final SecureRandom random = new SecureRandom();

		@Override
		public boolean allowsPasswordChanges() {
			return true;
		}

		@Override
		public boolean allowsSwitching() {
			return true;
		}

		@Override
		public String generateNewAuthenticator(String password) {
			// Each call draws a fresh 16-byte salt, so equal passwords produce different stored
			// strings.
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			return PASSWORD_AUTHENTICATOR + ":" + Base64.getEncoder().encodeToString(salt) + ":"
					+ Base64.getEncoder().encodeToString(hash(password, salt));
		}

		@Override
		public String getDisplayName(String authenticator) {
			return "HashedStored";
		}

		@Override
		public boolean authenticate(String authenticator, String password) {
			// A well-formed string splits into exactly three parts: name, salt and hash. Standard
			// Base64 contains no colon, so the split is unambiguous.
			String[] parts = authenticator.split(":");
			if (parts.length != 3 || password == null) {
				return false;
			}
			byte[] expected = Base64.getDecoder().decode(parts[2]);
			// The salt is read back from the stored string, so the right password reproduces the
			// stored hash. MessageDigest.isEqual compares without stopping at the first differing
			// byte.
			return MessageDigest.isEqual(expected, hash(password, Base64.getDecoder().decode(parts[1])));
		}

		/** Hashes the password. */
		private static byte[] hash(String password, byte[] salt) {
			try {
				// The key length of 256 bits gives a 32-byte hash. The algorithm, ITERATIONS and
				// the key length must stay unchanged, or existing stored hashes no longer match.
				return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
						.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				throw new IllegalStateException("PBKDF2 is not available", e);
			}
		}
	}

	/**
	 * The authenticator of users who log in elsewhere (an identity provider or GitHub), with the
	 * password of their directory server (see {@link #authenticateAtDirectory}) or not at all: no
	 * password of this server is right for them.
	 */
	private static class ExternalAuthenticator implements IUserAuthenticator {

		/** The name shown to users. */
		private final String displayName;

		/** Whether users may be switched to and from it (blocking and unblocking them). */
		private final boolean switchable;

		/** Constructor. */
		private ExternalAuthenticator(String displayName, boolean switchable) {
			this.displayName = displayName;
			this.switchable = switchable;
		}

		@Override
		public boolean allowsPasswordChanges() {
			return false;
		}

		@Override
		public boolean allowsSwitching() {
			// Only the deny-all instance is built as switchable, so only blocking and unblocking
			// move users to and from an external authenticator.
			return switchable;
		}

		@Override
		public String generateNewAuthenticator(String password) {
			throw new UnsupportedOperationException(displayName + " users have no password on this server.");
		}

		@Override
		public String getDisplayName(String authenticator) {
			return displayName;
		}

		@Override
		public boolean authenticate(String authenticator, String password) {
			// No password is ever accepted here; directory users get in through
			// authenticateAtDirectory instead.
			return false;
		}
	}
}
