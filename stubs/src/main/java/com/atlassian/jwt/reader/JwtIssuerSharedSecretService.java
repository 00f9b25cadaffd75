// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: the shared secrets of issuers.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/** Gives the secret that an issuer signs its tokens with. */
public interface JwtIssuerSharedSecretService {

	/** Returns the shared secret of the issuer. */
	String getSharedSecret(String issuer) throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException;
}
