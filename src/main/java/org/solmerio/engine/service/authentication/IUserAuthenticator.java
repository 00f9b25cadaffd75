package org.solmerio.engine.service.authentication;

/**
 * A way for users to log in. A user's authenticator string starts with the authenticator's name
 * and a colon; the rest belongs to the authenticator.
 */
public interface IUserAuthenticator {

	/** Returns whether the user may change the password here. */
	boolean allowsPasswordChanges();

	/** Returns whether users may be switched to this authenticator. */
	boolean allowsSwitching();

	/** Returns the authenticator string for a user with the new password. */
	String generateNewAuthenticator(String password);

	/** Returns the name of the user's authenticator as shown to users. */
	String getDisplayName(String authenticator);

	/** Returns whether the password is right for the authenticator string. */
	boolean authenticate(String authenticator, String password);
}
