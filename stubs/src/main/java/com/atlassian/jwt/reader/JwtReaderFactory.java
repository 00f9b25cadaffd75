// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: the factory of token readers.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/** Makes the reader for a token, by its issuer. */
public interface JwtReaderFactory {

	/** Returns the reader for the token's issuer. */
	JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException;
}
