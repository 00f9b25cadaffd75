/*
 * Hands out the branch lister for a repository connector kind. Only Git gets one: a lambda that
 * demands stored credentials and then lists the repository's branches through
 * GitConnectorDescriptor.fetchBranches.
 */
package com.melnevo.index.repository;

import com.melnevo.index.repository.git.GitConnectorDescriptor;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Gives the branch retriever of a repository connector. */
public class BranchesRetrieverFactory {

	/** Returns the branch retriever of the connector, or null if it has none. */
	public static IBranchRetriever getBranchRetriever(ConnectorConfiguration connectorConfiguration,
			ERepositoryConnector repositoryConnector, SchemaAwareStorageSystem globalStorageSystem) {
		// Every other connector kind yields null, so callers must check for null before using the
		// result.
		if (repositoryConnector != ERepositoryConnector.GIT) {
			return null;
		}
		return (projectExists, username, credentials, configuration) -> {
			// Missing credentials become a configuration error that names the connector's Account
			// option value, so the user sees which stored account could not be found.
			if (credentials == null) {
				throw new ProjectConfigurationException(
						"External credentials not found: " + configuration.getOptionValue("Account"));
			}
			return GitConnectorDescriptor.fetchBranches(credentials);
		};
	}
}
