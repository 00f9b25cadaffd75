/*
 * Turns a GitHub repository plus the user's voting and comment flags into a new project, stores it
 * and makes the requesting user its admin. createProject drives the sequence:
 * buildProjectConfiguration rejects an existing project id and adds a repository connector filled
 * with defaults and the flags. When the repository has issues enabled, it also stores credentials
 * built from the OAuth token and adds an issue connector that refers to them. The configuration is
 * validated unless the instance came from the test constructor, then handed to the ProjectCreator,
 * and permissions are set only after creation.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.configuration.IncludeExcludePatterns;
import com.melnevo.service.project.ProjectServiceUtils;
import com.melnevo.service.project.analysis_profile.AnalysisProfileToIncludeExcludePatternsService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.PermissionModifier;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Creates a project for GitHub: Creates the default Melnevo project configuration, based on repo settings and an
 * IssueTracker configuration
 *
 */
public class GitHubProjectCreator {

	/**
	 * Weeks of history before today that the repository connector starts from; with 1, the start
	 * revision is the date seven days before the current day.
	 */
	private static final int DEFAULT_ANALYSIS_HISTORY_IN_WEEKS = 1;
	private final IndexLayer indexLayer;
	private final ServicePermissions permissions;
	/**
	 * Within this class the token is read only when building issue tracker credentials, which copy
	 * its username and secret.
	 */
	private final OAuthTokenIndex.OAuthToken oAuthAccessToken;
	private final ProjectCreator projectCreator;
	private final String username;
	/**
	 * False for request instances and true for the test constructor, which skips identifier and
	 * configuration validation.
	 */
	private final boolean skipValidation;

	/** Creates a GitHubProjectCreator for a normal request */
	public GitHubProjectCreator(ISolmeRioServiceInfo serviceInfo, OAuthTokenIndex.OAuthToken accessToken) {
		this.indexLayer = serviceInfo.getIndexLayer();
		this.permissions = serviceInfo.getPermissions();
		this.oAuthAccessToken = accessToken;
		this.username = serviceInfo.getUser().getUsername();
		// The creator is bound to the requesting user and to the project-creation reason; the same
		// username is later passed to validation.
		this.projectCreator = new ProjectCreator(indexLayer, serviceInfo.getSpecificationLoader(), Optional.of(username),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		this.skipValidation = false;
	}

	/** Creates a GitHubProjectCreator with all possible inputs for testing */
	@VisibleForTesting
	GitHubProjectCreator(IndexLayer indexLayer, ServicePermissions permissions,
			OAuthTokenIndex.OAuthToken oAuthAccessToken, ProjectCreator projectCreator, String username) {
		this.indexLayer = indexLayer;
		this.permissions = permissions;
		this.oAuthAccessToken = oAuthAccessToken;
		this.username = username;
		this.projectCreator = projectCreator;
		this.skipValidation = true;
	}

	/** Creates a project based on the GitHub repository and the given settings */
	public String createProject(InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier, GitHubRepositorySettingsDescription settings)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException, UnauthorizedException {
		// Building already writes data: when the issue tracker is enabled, credentials are stored
		// in the global index before the project itself is created.
		ProjectConfiguration projectConfiguration = buildProjectConfiguration(gitHubRepository, repositoryIdentifier,
				settings);
		projectCreator.createProject(projectConfiguration);
		// Runs after creation because it fetches the project by id from the project index, which
		// needs the project to exist.
		setProjectPermissions(projectConfiguration.getId());
		return projectConfiguration.getId();
	}

	/** Sets the project permissions such that the user can administer the project */
	private void setProjectPermissions(String projectId) throws StorageException, UnauthorizedException {
		ProjectInfo projectInfo = indexLayer.openProjectIndex().getProjectWithoutAliasResolution(projectId);
		PermissionModifier permissionModifier = permissions.createPermissionModifier();
		permissionModifier.makeCurrentUserProjectAdmin(projectInfo);
	}

	/**
	 * Builds the project configuration based on the submitted form data
	 */
	private ProjectConfiguration buildProjectConfiguration(InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier, GitHubRepositorySettingsDescription repoSettings)
			throws StorageException, ProjectConfigurationException {
		AnalysisProfile analysisProfile = getDefaultAnalysisProfile();
		// The existence check uses the same derived id that the new configuration gets, so a
		// second request for the same repository is rejected with 400 before anything is written.
		String projectId = repositoryIdentifier.buildProjectId();
		if (indexLayer.openProjectIndex().resolveProject(projectId) != null) {
			throw new BadRequestException("Project " + projectId + " already exists in Melnevo!");
		}
		// The identifier's string form serves as the project name and as the connector's
		// repository name; the project refers to the default analysis profile by its name.
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(repositoryIdentifier.toString(),
				projectId, analysisProfile.getName());
		projectConfiguration.setDescription(gitHubRepository.getDescription());
		projectConfiguration.addConnector(
				createGitHubRepositoryConnectorConfiguration(repoSettings, gitHubRepository.getDefaultBranch(),
						repositoryIdentifier.toString(), analysisProfile));
		// Only repositories with issues enabled get credentials and an issue connector; others end
		// up with the repository connector alone.
		if (gitHubRepository.hasIssueTrackerEnabled()) {
			ExternalCredentials externalCredentials = createAndSaveExternalCredentials(gitHubRepository);
			projectConfiguration.addConnector(createGitHubIssueTrackerConfiguration(externalCredentials));
		}

		if (!skipValidation) {
			validateProjectConfiguration(projectConfiguration);
		}

		return projectConfiguration;
	}

	/** Validates the given project configuration */
	private void validateProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		// Validation looks the profile up again by the name stored in the configuration instead of
		// reusing the default profile object.
		AnalysisProfile analysisProfile = indexLayer.openAnalysisProfileIndex()
				.getValue(projectConfiguration.getAnalysisProfileName());
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);
		projectConfiguration.validate(indexLayer, username, analysisProfile);
	}

	/** Returns the default analysis profile */
	private AnalysisProfile getDefaultAnalysisProfile() throws StorageException {
		// The profile name is fixed here; both the connector defaults and the project's profile
		// reference come from this profile.
		return indexLayer.openAnalysisProfileIndex().getValue("Melnevo.io (default)");
	}

	/**
	 * Creates the ConnectorConfiguration for GitHub connectors based on the given settings and repository configuration
	 */
	private static ConnectorConfiguration createGitHubRepositoryConnectorConfiguration(
			GitHubRepositorySettingsDescription repoSettings, String defaultBranchName, String repositoryIdentifier,
			AnalysisProfile analysisProfile) {
		ConnectorConfiguration gitHubConnectorConfiguration = new ConnectorConfiguration(
				ERepositoryConnector.GITHUB.getReadableName());
		gitHubConnectorConfiguration.setOptionValue("Repository name", repositoryIdentifier);
		gitHubConnectorConfiguration.setOptionValue("Default branch name", defaultBranchName);
		// Profile-based defaults are set first, then the user's two flags are applied on top.
		setDefaultConnectorValues(analysisProfile, gitHubConnectorConfiguration);
		applySettingsToConfiguration(gitHubConnectorConfiguration, repoSettings);
		return gitHubConnectorConfiguration;
	}

	/** Sets default values in the connector configuration based on the analysis profiles default values */
	private static void setDefaultConnectorValues(AnalysisProfile analysisProfile,
			ConnectorConfiguration gitHubConnectorConfiguration) {
		// Example: with one week of history, the start revision is the day a week before today,
		// written as yyyy-MM-dd by ISO_LOCAL_DATE.
		LocalDate startDate = LocalDate.now().minus(DEFAULT_ANALYSIS_HISTORY_IN_WEEKS, ChronoUnit.WEEKS);
		gitHubConnectorConfiguration.setOptionValue("Start revision",
				DateTimeFormatter.ISO_LOCAL_DATE.format(startDate));
		IncludeExcludePatterns defaultIncludeExcludePatterns = AnalysisProfileToIncludeExcludePatternsService
				.getDefaultIncludeExcludePatterns(analysisProfile);
		// Patterns are joined with commas, so include patterns a and b become the single option
		// value "a,b"; an empty pattern list gives an empty string.
		gitHubConnectorConfiguration.setOptionValue("Included file names",
				String.join(",", defaultIncludeExcludePatterns.getIncludedFilePatterns()));
		gitHubConnectorConfiguration.setOptionValue("Excluded file names",
				String.join(",", defaultIncludeExcludePatterns.getExcludedFilePatterns()));
		gitHubConnectorConfiguration.setOptionValue("Repository identifier", "GitHub");
		gitHubConnectorConfiguration.setOptionValue("Enable branch analysis", Boolean.toString(true));
		gitHubConnectorConfiguration.setOptionValue("File-size exclude", "200KB");
	}

	/** Applies the given settings to the given connector configuration */
	protected static void applySettingsToConfiguration(ConnectorConfiguration gitHubConnectorConfiguration,
			GitHubRepositorySettingsDescription repoSettings) {
		// GitHubRepositoriesService also calls this when settings are updated; each flag is stored
		// as the string true or false.
		gitHubConnectorConfiguration.setOptionValue("Enable Voting", Boolean.toString(repoSettings.isVotingEnabled()));
		gitHubConnectorConfiguration.setOptionValue("Enable Detailed Line Comments",
				Boolean.toString(repoSettings.isCommentsEnabled()));
	}

	/** Creates an ExternalCredentials object and also saves it in the {@link ExternalCredentialsIndex} */
	private ExternalCredentials createAndSaveExternalCredentials(InstallationRepository repository)
			throws StorageException {
		// The credentials name is "GitHub owner/name", for example owner acme and repository tools
		// give "GitHub acme/tools"; the issue connector's Account option is set to exactly this
		// name.
		ExternalCredentials externalCredentials = new ExternalCredentials(
				"GitHub " + repository.getOwner() + "/" + repository.getName(),
				repository.getHtmlUrl(),
				oAuthAccessToken.getUsername(), oAuthAccessToken.getToken(),
				new ExternalCredentials.ConnectorTypeInfo(EConnectorType.ISSUE_TRACKER, EIssueTracker.GITHUB));
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		// Stored in the global credentials index, so the name placed in the issue connector's
		// Account option refers to saved credentials.
		externalCredentialsIndex.setExternalCredentials(externalCredentials);
		return externalCredentials;
	}

	/**
	 * Creates the ConnectorConfiguration for the GitHub issue connector based on the given external credentials
	 */
	private static ConnectorConfiguration createGitHubIssueTrackerConfiguration(
			ExternalCredentials externalCredentials) {
		ConnectorConfiguration gitHubIssueConnectorConfiguration = new ConnectorConfiguration(
				EIssueTracker.GITHUB.getReadableName());
		gitHubIssueConnectorConfiguration.setOptionValue("Account", externalCredentials.credentialsName);
		// The pattern matches issue references such as #42 and captures the digits 42 as the issue
		// id.
		gitHubIssueConnectorConfiguration.setOptionValue("Issue ID pattern", "#(\\d+)");
		return gitHubIssueConnectorConfiguration;
	}
}
