// Stand-in for the analysis engine's retriever of the changes of a GitHub repository. The web services only
// name it, to find the projects whose triggers read from a GitHub repository.
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/** Reads the changes of a GitHub repository. */
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {
	// The services use the class only by name.
}
