// Stand-in for the analysis engine's retriever of the changes of a Azure DevOps Git repository. The web services only name it,
// to find the projects whose triggers read from a Azure DevOps Git repository (see HostedRepositoryStandIn).
package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/** Reads the changes of a Azure DevOps Git repository. */
public class AzureDevOpsGitChangeRetriever extends RepositoryChangeRetrieverBase {
	// The services use the class only by name.
}
