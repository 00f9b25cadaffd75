package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.store.StorageException;

/** Gives the stored credentials by name. */
public interface IExternalCredentialsProvider {

	/** Returns the credentials with the name, or null. */
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;
}
