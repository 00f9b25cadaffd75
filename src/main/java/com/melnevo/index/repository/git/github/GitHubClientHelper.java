/*
 * Finds the GitHub app installation for an account, using the stored installation index as a cache
 * in front of the app's installation listing.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.Installation;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Helps with the GitHub app's client. */
public class GitHubClientHelper {

	/**
	 * Returns the id of the app's installation for the user or organization, or null if there is none: from the
	 * installations recorded by the web hook, else from GitHub, which is then recorded.
	 */
	public static Long findInstallationForOrganizationOrUser(String organizationOrUser, GithubMachineManClient client,
			GitHubInstallationIndex installationIndex) throws StorageException, ServiceCallException {
		// The cache lookup uses the exact spelling given, while the listing below is compared
		// ignoring case and a hit is stored under the caller's spelling. So Owner and owner can
		// end up as two entries. A miss is not stored, so every later call for that account lists
		// the installations again.
		Long installationId = installationIndex.getValue(organizationOrUser);
		if (installationId != null) {
			return installationId;
		}
		for (Installation installation : client.getAppInstallations()) {
			if (installation.getAccountName().equalsIgnoreCase(organizationOrUser)) {
				installationIndex.addInstallation(organizationOrUser, installation.getId());
				return installation.getId();
			}
		}
		return null;
	}
}
