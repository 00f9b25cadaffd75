/*
 * Maps each user or organization name to the id of the GitHub app installation on it.
 * GitHubClientHelper reads this index as a cache and records the ids it finds.
 */
package com.melnevo.index.repository.git.github;

import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The installations of the GitHub app: the installation id by the user or organization it is installed for. */
public class GitHubInstallationIndex extends ChangeTrackingValueIndexBase<Long> implements IGlobalIndex {

	/** Constructor. */
	public GitHubInstallationIndex() {
		super(Long.class);
	}

	/** Records the installation for the user or organization. */
	public void addInstallation(String organizationOrUser, long installationId) throws StorageException {
		// Setting a name that already has an id replaces that id. Keys are stored exactly as
		// given, with no case folding.
		setValue(organizationOrUser, installationId);
	}

	/** Forgets the installation of the user or organization. */
	public void removeInstallation(String organizationOrUser) throws StorageException {
		removeValue(organizationOrUser);
	}

	/** Returns the users and organizations with an installation, sorted. */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		// Returns the keys only, not the installation ids stored under them.
		return getAllKeys();
	}
}
