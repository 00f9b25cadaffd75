// Stand-in for the analysis engine's GitHub repository connector: it finds the location of a GitHub connector's
// repository through the GitHub app (the GitHub stand-in names a local Git repository as its clone location), which
// GitRepositoryAnalyzer then reads like any local Git repository.
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.repository.git.github.GitHubConnectorDescriptor;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.persistence.store.StorageException;

/** Finds the repositories of GitHub connectors. */
public class GitHubRepositoryReader {

	/** Returns the local location of the GitHub connector's repository. */
	public static String findLocation(IndexLayer indexLayer, ConnectorConfiguration connector)
			throws StorageException {
		try {
			return GitHubConnectorDescriptor.findCloneUrl(indexLayer, connector).replaceFirst("^file://", "");
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}
}
