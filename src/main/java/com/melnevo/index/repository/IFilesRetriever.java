package com.melnevo.index.repository;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

/** Reads the file paths of the repository of a connector. */
public interface IFilesRetriever {

	/** Returns the paths of the files at the head of the connector's default branch, read with the credentials. */
	Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, String projectId) throws ProjectConfigurationException;
}
