/*
 * Lets the JWT library check Bitbucket Cloud tokens against the stored installations. An issuer
 * counts as known only when the installation index holds an entry under its client key. The shared
 * secret used to verify the token's signature is read from that same entry.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.persistence.store.StorageException;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;

/** Knows the issuers of Bitbucket Cloud tokens (the installations of the app) and their shared secrets. */
public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	/** The installations. */
	private final BitbucketCloudInstallationIndex installationIndex;

	/** Constructor. */
	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValid(String issuer) {
		try {
			return installationIndex.getValue(issuer) != null;
		} catch (StorageException e) {
			// A storage failure is treated as an unknown issuer, so the token is refused instead
			// of the error propagating.
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getSharedSecret(String issuer)
			throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException {
		BitbucketCloudInstallationIndex.BitbucketInstallation installation;
		try {
			installation = installationIndex.getValue(issuer);
		} catch (StorageException e) {
			// A read failure is reported as an unknown issuer, with the storage error as its
			// cause. An absent entry also means unknown, while a stored entry without a secret
			// gets the lacks-secret exception instead.
			throw new JwtUnknownIssuerException("Could not read the installation " + issuer, e);
		}
		if (installation == null) {
			throw new JwtUnknownIssuerException("Unknown installation " + issuer, null);
		}
		if (installation.getSharedSecret() == null) {
			throw new JwtIssuerLacksSharedSecretException("No shared secret for " + issuer, null);
		}
		return installation.getSharedSecret();
	}
}
