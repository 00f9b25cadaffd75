// Stand-in for the analysis engine's issue tracker jobs: it reads the issues of each issue tracker connector of
// the project (through the connector's client: Jira or GitHub Issues) and stores them as the project's current issues and, where they
// changed, in the issue history at the time of the update.
package org.solmerio.engine.index.run.worker;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.github.GitHubIssuesConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraConnectorDescriptor;

/** Updates the issues of a project from its issue trackers. */
public class IssueTrackerUpdater {

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The project. */
	private final String projectId;

	/** Constructor. */
	public IssueTrackerUpdater(IndexLayer indexLayer, String projectId) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/** Reads the issues of the project's issue trackers and stores the changes. */
	public void update() throws StorageException {
		ProjectConfiguration configuration = indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, projectId)
				.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return;
		}
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			try {
				Object descriptor = ConnectorUtils.loadConnector(connector, new ConfigurationInitializationContext(
						indexLayer, indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)), projectId);
				if (descriptor instanceof JiraConnectorDescriptor jira) {
					store(jira.fetchIssues());
				} else if (descriptor instanceof GitHubIssuesConnectorDescriptor gitHub) {
					store(gitHub.fetchIssues());
				}
			} catch (ProjectConfigurationException | BugTrackerException e) {
				throw new StorageException("Could not read the issues: " + e.getMessage(), e);
			}
		}
	}

	/** Stores the issues as the current ones; changed, new and removed issues go to the history. */
	private void store(List<MelnevoIssue> issues) throws StorageException {
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(projectId);
		IssueIndex issueIndex = storage.openProjectIndex(IssueIndex.class, null);
		IssueHistoryIndex historyIndex = storage.openProjectIndex(IssueHistoryIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(null, System.currentTimeMillis()));
		Set<String> removed = new HashSet<>(issueIndex.getAllKeys());
		for (MelnevoIssue issue : issues) {
			removed.remove(issue.getId());
			MelnevoIssue known = issueIndex.getValue(issue.getId());
			if (known == null || !Objects.equals(JsonUtils.serializeToJSON(known), JsonUtils.serializeToJSON(issue))) {
				issueIndex.setValue(issue.getId(), issue);
				historyIndex.setIssue(issue);
			}
		}
		for (String id : removed) {
			issueIndex.removeValue(id);
			historyIndex.removeIssue(id);
		}
	}
}
