/*
 * Wraps a credentials provider so that lookups of one chosen name return fixed credentials, while
 * every other name is forwarded to the wrapped provider.
 */
package com.melnevo.service.accounts;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Gives the stored credentials, except that the credentials of one name are replaced by given ones. */
public class ReplacingExternalCredentialsProvider implements IExternalCredentialsProvider {

	/** The provider of the stored credentials. */
	private final IExternalCredentialsProvider delegate;

	/** The name of the replaced credentials. */
	private final String replacedName;

	/** The credentials given instead. */
	private final ExternalCredentials replacement;

	/** Constructor. */
	public ReplacingExternalCredentialsProvider(IExternalCredentialsProvider delegate, String replacedName,
			ExternalCredentials replacement) {
		this.delegate = delegate;
		this.replacedName = replacedName;
		this.replacement = replacement;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// Calling equals on the replaced name means a null lookup name never matches and goes to
		// the delegate; the replacement is returned even when it is null.
		if (replacedName.equals(credentialsName)) {
			return replacement;
		}
		return delegate.getExternalCredentials(credentialsName);
	}
}
