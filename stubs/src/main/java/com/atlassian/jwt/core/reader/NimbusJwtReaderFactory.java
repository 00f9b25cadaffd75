// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: the token readers, which hand the
// work of parsing and verifying (HMAC signatures, expiry) to nimbus-jose-jwt.
package com.atlassian.jwt.core.reader;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/** Makes readers that verify a token with the shared secret of its issuer. */
public class NimbusJwtReaderFactory implements JwtReaderFactory {

	/** The check of issuers. */
	private final JwtIssuerValidator issuerValidator;

	/** The secrets of issuers. */
	private final JwtIssuerSharedSecretService secretService;

	/** Constructor. */
	public NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator, JwtIssuerSharedSecretService secretService) {
		this.issuerValidator = issuerValidator;
		this.secretService = secretService;
	}

	/** {@inheritDoc} */
	@Override
	public JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException {
		String issuer;
		try {
			issuer = SignedJWT.parse(jwt).getJWTClaimsSet().getIssuer();
		} catch (ParseException e) {
			throw new JwtParseException("Could not read the JWT: " + e.getMessage(), e);
		}
		if (issuer == null || !issuerValidator.isValid(issuer)) {
			throw new JwtUnknownIssuerException("Unknown issuer: " + issuer, null);
		}
		String secret = secretService.getSharedSecret(issuer);
		return (token, requiredClaims) -> verify(token, secret, requiredClaims);
	}

	/** Verifies the token's signature with the secret, its expiry and the required claims. */
	private static Jwt verify(String token, String secret, Map<String, ?> requiredClaims)
			throws JwtParseException, JwtVerificationException {
		try {
			SignedJWT signedJwt = SignedJWT.parse(token);
			if (!signedJwt.verify(new MACVerifier(secret))) {
				throw new JwtVerificationException("The signature of the JWT is not valid.", null);
			}
			JWTClaimsSet claims = signedJwt.getJWTClaimsSet();
			if (claims.getExpirationTime() != null && claims.getExpirationTime().before(new Date())) {
				throw new JwtVerificationException("The JWT has expired.", null);
			}
			for (Map.Entry<String, ?> claim : requiredClaims.entrySet()) {
				if (!Objects.equals(String.valueOf(claims.getClaim(claim.getKey())), String.valueOf(claim.getValue()))) {
					throw new JwtVerificationException("The JWT's claim " + claim.getKey() + " does not match.", null);
				}
			}
			return new Jwt(claims.getIssuer(), claims.toString());
		} catch (ParseException e) {
			throw new JwtParseException("Could not read the JWT: " + e.getMessage(), e);
		} catch (JOSEException e) {
			throw new JwtVerificationException("Could not verify the JWT: " + e.getMessage(), e);
		}
	}
}
