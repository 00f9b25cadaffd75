// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: the check of a token's issuer.
package com.atlassian.jwt.reader;

/** Tells whether an issuer of tokens is known. */
public interface JwtIssuerValidator {

	/** Returns whether the issuer is known. */
	boolean isValid(String issuer);
}
