// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: the reader of one issuer's tokens.
package com.atlassian.jwt.reader;

import java.util.Map;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

/** Reads and verifies tokens. */
public interface JwtReader {

	/**
	 * Reads the token and verifies its signature, its expiry and that it holds the required claims with the given
	 * values (an empty map requires none).
	 */
	Jwt readAndVerify(String jwt, Map<String, ?> requiredClaims) throws JwtParseException, JwtVerificationException;
}
