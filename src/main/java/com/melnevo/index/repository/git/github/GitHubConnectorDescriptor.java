/*
 * Describes the GitHub connector, which reaches a repository through the configured GitHub app
 * rather than through stored credentials. init keeps the index layer. Both validate and the public
 * findCloneUrl go through the private findCloneUrl. That method splits the owner/name option,
 * loads the app description from the server options and finds the app's installation on the owner.
 * It then looks the repository up among that installation's repositories and returns its clone
 * URL. validate then lists the branches at that location through the Git connector to confirm the
 * default branch exists.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitConnectorDescriptor;

import org.eclipse.jgit.lib.Repository;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * The connector to a repository on GitHub, read through the installation of the configured GitHub app on the
 * repository's owner.
 */
public class GitHubConnectorDescriptor extends ConnectorDescriptorBase<Repository, String, ERepositoryConnector> {

	/** The repository, as "owner/name". */
	@ConfigExposed(name = "Repository name", description = "The repository, as owner/name.", required = true, changeRequiresReAnalysis = true)
	private String repositoryName;

	/** The branch that is analyzed by default. */
	@ConfigExposed(name = "Default branch name", description = "The branch that is analyzed by default.", changeRequiresReAnalysis = true)
	private String defaultBranchName = "main";

	/** The index layer, set by {@link #init(ConfigurationInitializationContext)}. */
	private IndexLayer indexLayer;

	/** Constructor. */
	public GitHubConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB);
	}

	/** {@inheritDoc} */
	@Override
	public EConnectorType getConnectorType() {
		return EConnectorType.SOURCE_CODE_REPOSITORY;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return "Reads the code from a GitHub repository through the GitHub app.";
	}

	/** {@inheritDoc} */
	@Override
	public String getUrl() {
		return "https://github.com";
	}

	/** {@inheritDoc} */
	@Override
	protected void init(ConfigurationInitializationContext context) {
		// Only the index layer is kept, and validate depends on it, so init must come first.
		indexLayer = context.getIndexLayer();
	}

	/** Checks that the app may read the repository and that it has the default branch. */
	@Override
	public void validate() throws ProjectConfigurationException {
		String cloneUrl = findCloneUrl(indexLayer, repositoryName);
		// The clone URL is wrapped in credentials whose remaining constructor values are null so
		// that the Git connector's branch listing can be reused. The default branch name must
		// match exactly.
		if (!GitConnectorDescriptor.fetchBranches(new ExternalCredentials(repositoryName, cloneUrl, null, null, null))
				.contains(defaultBranchName)) {
			throw new ProjectConfigurationException(
					"Default branch '" + defaultBranchName + "' not found in repository " + repositoryName);
		}
	}

	/** Returns the location the repository of the GitHub connector is cloned from. */
	public static String findCloneUrl(IndexLayer indexLayer, ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		// Reads the same Repository name option that the repositoryName field is exposed under, so
		// other code can resolve a stored connector configuration without a descriptor instance.
		return findCloneUrl(indexLayer, connector.getOptionValue("Repository name"));
	}

	/** Returns the location the repository ("owner/name") is cloned from, as GitHub names it to the app. */
	private static String findCloneUrl(IndexLayer indexLayer, String repositoryName)
			throws ProjectConfigurationException {
		// A limit of two splits at the first slash only. So owner/name gives owner and name,
		// owner/name/x gives owner and name/x, and a value without a slash is refused.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length != 2) {
			throw new ProjectConfigurationException("The repository name must be owner/name: " + repositoryName);
		}
		try {
			GitHubApplicationDescription description = GitHubUtils.loadConfiguredApplication(
					indexLayer.openGlobalIndex(ServerOptionIndex.class), ProjectConfigurationException::new);
			GithubMachineManClient client = new GithubMachineManClient(description,
					indexLayer.openGlobalIndex(AccessTokenIndex.class));
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(parts[0], client,
					indexLayer.openGlobalIndex(GitHubInstallationIndex.class));
			// If the owner has no installation, even after asking GitHub, the app cannot read any
			// of the owner's repositories.
			if (installationId == null) {
				throw new ProjectConfigurationException("No GitHub app installation present for " + parts[0]);
			}
			// An installation that cannot see the named repository is reported as an access
			// problem rather than as a missing repository.
			return client.getInstallationRepositories(installationId).getRepositoryByName(parts[1])
					.map(InstallationRepository::getCloneUrl).orElseThrow(() -> new ProjectConfigurationException(
							"The GitHub app may not access " + repositoryName));
		} catch (StorageException | ServiceCallException e) {
			// Storage and service failures become configuration errors that name the repository,
			// so validate reports them like any other setting problem.
			throw new ProjectConfigurationException("Could not read " + repositoryName + " from GitHub: "
					+ e.getMessage(), e);
		}
	}
}
