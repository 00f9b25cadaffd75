// Stand-in for the hosted Git services (GitHub, GitLab, Bitbucket Server and Cloud, Azure DevOps) and for the engine's
// registration of the triggers that read from them. A repository hosted on such a service is a local Git repository
// whose stored credentials name the service as their connector; its merge requests are kept in the repository's Git
// configuration: "merge-request.<number>.source", ".target" and ".title" (e.g. git config merge-request.7.source
// feature).
package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerChangeRetriever;
import com.melnevo.index.repository.git.github.GitHubChangeRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabChangeRetriever;

/** The hosted repositories of projects and their merge requests. */
public class HostedRepositoryStandIn {

	/** The name of the trigger that reads the project's hosted repository. */
	private static final String TRIGGER_NAME = "hosted-repository";

	/** The change retriever of each hosting service. */
	private static final Map<ERepositoryConnector, Class<?>> RETRIEVERS = Map.of(
			ERepositoryConnector.GITHUB, GitHubChangeRetriever.class,
			ERepositoryConnector.GITLAB, GitLabChangeRetriever.class,
			ERepositoryConnector.BITBUCKET_SERVER, BitbucketServerChangeRetriever.class,
			ERepositoryConnector.BITBUCKET_CLOUD, BitbucketCloudChangeRetriever.class,
			ERepositoryConnector.AZURE_DEVOPS_GIT, AzureDevOpsGitChangeRetriever.class);

	/** Returns the credentials that the project's Git connector names, or null. */
	public static ExternalCredentials findCredentials(IndexLayer indexLayer, String projectId)
			throws StorageException {
		ProjectConfiguration configuration = indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, projectId)
				.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return null;
		}
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			if (ERepositoryConnector.GIT.getReadableName().equals(connector.getType())) {
				return indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
						.getExternalCredentials(connector.getOptionValue("Account"));
			}
		}
		return null;
	}

	/**
	 * Registers the project's trigger for its hosted repository, if the credentials name a hosting service: under
	 * the repository's location and its names on the service ("owner/name", "project/repos/name").
	 */
	public static void registerTriggers(IndexLayer indexLayer, String projectId, CommitResolvingStorageSystem storage)
			throws StorageException {
		ExternalCredentials credentials = findCredentials(indexLayer, projectId);
		if (credentials == null || credentials.connectorTypeInfo == null
				|| !RETRIEVERS.containsKey(credentials.connectorTypeInfo.connectorEnum)) {
			return;
		}
		storage.openProjectIndex(TriggerIndex.class, null).setValue(TRIGGER_NAME,
				RETRIEVERS.get(credentials.connectorTypeInfo.connectorEnum).getName() + " {\n}");
		RepositoryToTriggerMappingIndex mappingIndex = storage.openProjectIndex(RepositoryToTriggerMappingIndex.class,
				null);
		for (String name : getRepositoryNames(credentials.uri)) {
			mappingIndex.setValue(name, new String[] { TRIGGER_NAME });
		}
	}

	/** Returns the location and the names of the repository: its last two and three path segments. */
	public static Set<String> getRepositoryNames(String uri) {
		Set<String> names = new LinkedHashSet<>();
		names.add(uri);
		String[] segments = uri.replaceFirst("(\\.git)?/*$", "").split("/");
		for (int count = 2; count <= 3 && count <= segments.length; count++) {
			String name = String.join("/", List.of(segments).subList(segments.length - count, segments.length));
			names.add(name);
			names.add(name.toLowerCase());
		}
		return names;
	}

	/** Returns the merge requests of the repository: number, source branch, target branch and title. */
	public static List<String[]> readMergeRequests(String location) throws IOException {
		List<String[]> mergeRequests = new ArrayList<>();
		try (Git git = Git.open(new File(location))) {
			StoredConfig config = git.getRepository().getConfig();
			for (String number : config.getSubsections("merge-request")) {
				mergeRequests.add(new String[] { number, config.getString("merge-request", number, "source"),
						config.getString("merge-request", number, "target"),
						config.getString("merge-request", number, "title") });
			}
		}
		return mergeRequests;
	}
}
