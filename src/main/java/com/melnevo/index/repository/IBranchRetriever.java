package com.melnevo.index.repository;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

/** Reads the branches of the repository of a connector. */
public interface IBranchRetriever {

	/** Returns the branch names of the repository, read with the credentials (may be null). */
	Collection<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException;
}
