// Stand-in for the analysis engine's retriever of the changes of a Bitbucket Server repository. The web services only name it,
// to find the projects whose triggers read from a Bitbucket Server repository (see HostedRepositoryStandIn).
package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/** Reads the changes of a Bitbucket Server repository. */
public class BitbucketServerChangeRetriever extends RepositoryChangeRetrieverBase {
	// The services use the class only by name.
}
