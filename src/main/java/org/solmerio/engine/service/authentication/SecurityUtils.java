/*
 * Produces random strings of letters and digits from one shared SecureRandom, drawing each
 * character uniformly from the 62 allowed ones.
 */
package org.solmerio.engine.service.authentication;

import java.security.SecureRandom;

/** Utility methods for secrets. */
public class SecurityUtils {

	/** The characters of random strings. */
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** The source of randomness. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Returns a random string of letters and digits of the length. */
	public static String getRandomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(62) returns 0 to 61, so every index lies inside CHARACTERS; a length of 0
			// gives an empty string.
			builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return builder.toString();
	}
}
