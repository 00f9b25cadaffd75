/*
 * Exposes REST endpoints for GitHub-backed projects: listing the repositories reachable through
 * the user's app installations, creating a project for one of them, and reading or changing the
 * voting and detailed-comment flags on a project's GitHub connector. Listing and creation both use
 * the GitHub client from the base class; creation first resolves the repository through the
 * owner's installation and then delegates to GitHubProjectCreator. The settings endpoints work on
 * the project's stored ProjectConfiguration and touch only its first GitHub repository connector,
 * using the option keys that GitHubProjectCreator writes.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** REST service to list the repositories of the organization (by owner and repository name) in GitHub. */
@Path("api/repositories/github")
public class GitHubRepositoriesService extends GitHubServiceBase {

	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Get GitHub repositories", description = "Returns the repositories that are accessible by the installed apps.", tags = { "Repositories" })
	public List<GitHubRepository> getGitHubRepositories()
			throws ServiceException, StorageException, ServiceCallException {
		GithubMachineManClient githubMachineManClient = getGithubMachineManClient();
		List<Installation> userInstallations = githubMachineManClient.getUserInstallations(getOAuthToken().getToken());

		// Repositories of all installations are fetched in parallel and flattened into one list;
		// because lambdas cannot throw checked exceptions, storage and call failures are rethrown
		// as HTTP 500 errors, and one failing installation fails the whole request.
		List<GitHubRepository> repositories = userInstallations.parallelStream().flatMap(installation -> {
			try {
				return githubMachineManClient.getInstallationRepositories(installation.getId()).getRepositories()
						.stream();
			} catch (StorageException | ServiceCallException e) {
				throw new InternalServerErrorException(e);
			}
		}).map(GitHubRepository::from).collect(Collectors.toList());

		// A repository counts as analyzed when a project already resolves under the id derived
		// from its owner and name, the same id that project creation uses.
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		for (GitHubRepository repository : repositories) {
			String projectId = repository.getGitHubRepositoryIdentifier().buildProjectId();
			repository.setAnalyzed(projectIndex.resolveProject(projectId) != null);
		}

		return repositories;
	}

	/**
	 * Owner and repository name arrive as bean parameters and the settings in the required body;
	 * the response is the new project's id.
	 */
	@POST
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Create project for GitHub Repository", description = "Creates a Melnevo project for the GitHub repository.", tags = { "Repositories" })
	public String createProjectFromGitHubRepository(@BeanParam GitHubRepositoryIdentifier repositoryIdentifier,
			@RequestBody(required = true) GitHubRepositorySettingsDescription repoSettings)
			throws StorageException, UnauthorizedException, InternalServiceException, TriggerCompilationException,
			ProjectConfigurationException {
		// Resolving the repository first means an unknown owner, or a repository the installation
		// cannot see, fails with 400 before any project data is written.
		InstallationRepository gitHubRepository = getGitHubRepository(repositoryIdentifier);
		GitHubProjectCreator gitHubProjectCreator = createGitHubProjectCreator();
		return gitHubProjectCreator.createProject(gitHubRepository, repositoryIdentifier, repoSettings);
	}

	/** Creates a GitHubProjectCreator for the current request */
	@VisibleForTesting
	GitHubProjectCreator createGitHubProjectCreator() throws StorageException {
		// Kept non-private and marked for tests, so a subclass in the package can return a
		// different creator.
		return new GitHubProjectCreator(getServiceInfo(), getOAuthToken());
	}

	/** Gets the GitHub project's repository settings. */
	@GET
	@Path("{project}/settings")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the settings of a GitHub Repository project", description = "Get the voting settings of the project.", tags = {
			"Repositories" })
	public GitHubRepositorySettingsDescription getProjectRepositorySettings() throws StorageException {
		// The stored configuration is read from the project's meta index.
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Takes the first connector whose type equals the GitHub repository connector's readable
		// name; a project without one gets a 500 error rather than default values.
		ConnectorConfiguration gitHubConnector = projectConfiguration.getConnectors().stream()
				.filter(GitHubRepositoriesService::isGitHubConnector).findFirst().orElseThrow(
						() -> new InternalServerErrorException("The given project does not have a GitHub connector configured!"));
		// Boolean.parseBoolean gives false for null or for any text other than true in any letter
		// case, so an unset option reads as disabled.
		boolean votingEnabled = Boolean
				.parseBoolean(gitHubConnector.getOptionValue("Enable Voting"));
		boolean commentsEnabled = Boolean.parseBoolean(
				gitHubConnector.getOptionValue("Enable Detailed Line Comments"));

		return new GitHubRepositorySettingsDescription(votingEnabled, commentsEnabled);
	}

	/** Updates the project's settings. Applies these settings to the first configured GitHub connector. */
	@PUT
	@Path("{project}/settings")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit the settings of a GitHub Repository project", description = "Updates the voting settings of the project.", tags = {
			"Repositories" })
	public void updateGitHubRepositorySettings(@RequestBody(required = true) GitHubRepositorySettingsDescription repoSettings)
			throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Same lookup as in the getter, so reading and writing target the same connector.
		ConnectorConfiguration gitHubConnector = projectConfiguration.getConnectors().stream()
				.filter(GitHubRepositoriesService::isGitHubConnector).findFirst().orElseThrow(
						() -> new InternalServerErrorException("The given project does not have a GitHub connector configured!"));
		// Overwrites only the voting and comment options; all other connector options keep their
		// values.
		GitHubProjectCreator.applySettingsToConfiguration(gitHubConnector, repoSettings);
		// Writes the changed configuration back to the meta index under the ProjectConfiguration
		// key.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Matches the type name that GitHubProjectCreator gives the repository connector, so projects
	 * created there are found here.
	 */
	private static boolean isGitHubConnector(ConnectorConfiguration connector) {
		return ERepositoryConnector.GITHUB.getReadableName().equals(connector.getType());
	}

	/** Returns a {@link InstallationRepository} object for the given {@link GitHubRepositoryIdentifier} */
	private InstallationRepository getGitHubRepository(GitHubRepositoryIdentifier repository)
			throws StorageException, InternalServiceException {
		try {
			GithubMachineManClient githubMachineManClient = getGithubMachineManClient();
			GitHubInstallationIndex githubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class, null);

			// The installation is looked up by the repository owner, whether user or organization,
			// using both the client and the stored installation index.
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(repository.getOwner(),
					githubMachineManClient, githubInstallationIndex);

			// Null means no installation covers the owner, which is reported as a bad request.
			if (installationId == null) {
				throw new BadRequestException("No GitHub app installation present for " + repository.getOwner() + "!");
			}

			// Only the repositories granted to that installation are searched by name, so an
			// existing repository outside the grant gives the same 400 as a missing one.
			return githubMachineManClient
					.getInstallationRepositories(installationId).getRepositoryByName(repository.getName())
					.orElseThrow(() -> new BadRequestException(
							"No permission to access " + repository + " or repository does not exist."));
		} catch (ServiceCallException e) {
			// Failures while talking to GitHub become 500 errors that carry the original message.
			throw new InternalServerErrorException("Communication with GitHub failed: " + e.getMessage(), e);
		}
	}
}
