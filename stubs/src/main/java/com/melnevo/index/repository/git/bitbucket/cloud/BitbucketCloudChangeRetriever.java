// Stand-in for the analysis engine's retriever of the changes of a Bitbucket Cloud repository. The web services only name it,
// to find the projects whose triggers read from a Bitbucket Cloud repository (see HostedRepositoryStandIn).
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/** Reads the changes of a Bitbucket Cloud repository. */
public class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {
	// The services use the class only by name.
}
