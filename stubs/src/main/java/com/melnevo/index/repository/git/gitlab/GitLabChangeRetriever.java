// Stand-in for the analysis engine's retriever of the changes of a GitLab repository. The web services only name it,
// to find the projects whose triggers read from a GitLab repository (see HostedRepositoryStandIn).
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/** Reads the changes of a GitLab repository. */
public class GitLabChangeRetriever extends RepositoryChangeRetrieverBase {
	// The services use the class only by name.
}
