/*
 * Stores ExternalCredentials keyed by their credentialsName in a change-tracking value index, and
 * serves them through IExternalCredentialsProvider. Writes and deletes both take the key from the
 * credentials object itself. Storing credentials whose name has changed therefore adds an entry
 * under the new name and leaves the old one in place.
 */
package org.solmerio.engine.index.accounts;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The stored credentials for external systems, by name. */
public class ExternalCredentialsIndex extends ChangeTrackingValueIndexBase<ExternalCredentials>
		implements IGlobalIndex, IExternalCredentialsProvider {

	/** Constructor. */
	public ExternalCredentialsIndex() {
		// Gives the base class the type of the stored values.
		super(ExternalCredentials.class);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// A null name answers null without a store lookup, as the provider contract allows.
		if (credentialsName == null) {
			return null;
		}
		return getValue(credentialsName);
	}

	/** Returns all stored credentials, sorted by name. */
	public List<ExternalCredentials> getAllExternalCredentials() throws StorageException {
		// extractSecondList keeps only the values of the key/value entries.
		return getAllEntries().extractSecondList();
	}

	/** Stores the credentials under their name. */
	public void setExternalCredentials(ExternalCredentials credentials) throws StorageException {
		// Storing under a name that already exists replaces those credentials.
		setValue(credentials.credentialsName, credentials);
	}

	/** Removes the credentials. */
	public void deleteExternalCredentials(ExternalCredentials credentials) throws StorageException {
		// Only the name is used, so the other fields of the argument need not match what is
		// stored.
		removeValues(Collections.singletonList(credentials.credentialsName));
	}
}
