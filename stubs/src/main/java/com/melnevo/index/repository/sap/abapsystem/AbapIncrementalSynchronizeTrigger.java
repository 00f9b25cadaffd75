// Stand-in for the analysis engine's incremental synchronization of an SAP ABAP system: it exports the ABAP sources of
// the SAP system stand-in (see AbapRepositoryUtil) under the history id lock into the Git repository of the SAP
// connection (deleting the ABAP files the system no longer holds), and schedules the repository update of the projects
// that read that repository.
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.sap.SapSystemUpdateIndex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes the SAP connection named by the job's argument ("sap.abap.system/" and the configuration id) and moves
 * its open update to updating (with the time of the commit that holds the export) or, on failure, to canceled.
 */
public class AbapIncrementalSynchronizeTrigger extends ProjectTriggerBase {

	/** The prefix of the job's argument. */
	private static final String ARGUMENT_PREFIX = "sap.abap.system/";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String configurationId = StringUtils.stripPrefix(job.getArgument(), ARGUMENT_PREFIX);
		SapSystemUpdateIndex updateIndex = indexLayer.openGlobalIndex(SapSystemUpdateIndex.class);
		try {
			AbapSystemDescription description = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
					indexLayer.openGlobalIndex(ServerOptionIndex.class));
			String repository = findRepository(configurationId);
			if (description == null || repository == null) {
				throw new RepositoryException("No SAP connection or repository is configured for " + configurationId);
			}
			if (!AbapRepositoryUtil.lockAbapHistoryId(configurationId, description)) {
				throw new RepositoryException("The history id " + configurationId + " is locked by another export.");
			}
			long commitTime;
			try {
				commitTime = export(AbapRepositoryUtil.readAbapSources(description), new File(repository));
			} finally {
				AbapRepositoryUtil.clearAbapHistoryIdLock(configurationId, null, description);
			}
			updateIndex.setOpenUpdateToUpdating(configurationId, commitTime);
			RepositoryUpdateUtils.<ServiceException> extractAndScheduleAffectedTriggers(repository, indexLayer, null);
		} catch (RepositoryException | IOException | GitAPIException | ServiceException e) {
			updateIndex.setOpenUpdateToCanceled(configurationId);
			getLogger().error("Synchronization of SAP system " + configurationId + " failed: " + e.getMessage(), e);
		}
	}

	/** Returns the location of the Git repository of the SAP connection, as the stored credentials give it. */
	private String findRepository(String configurationId) throws StorageException {
		Pattern pattern = Pattern.compile("^.*/" + Pattern.quote(ARGUMENT_PREFIX + configurationId) + "/git/?$");
		for (ExternalCredentials credentials : indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.getAllExternalCredentials()) {
			if (credentials.uri != null && pattern.matcher(credentials.uri).matches()) {
				return credentials.uri;
			}
		}
		return null;
	}

	/**
	 * Writes the sources to the branch master of the repository (created if needed), deletes the ABAP files that are no
	 * longer among them and commits if anything changed; returns the time of the head commit (epoch millis).
	 */
	private static long export(Map<String, String> sources, File repository) throws IOException, GitAPIException {
		boolean exists = new File(repository, ".git").isDirectory();
		try (Git git = exists ? Git.open(repository)
				: Git.init().setInitialBranch("master").setDirectory(repository).call()) {
			for (Map.Entry<String, String> source : sources.entrySet()) {
				Files.writeString(new File(repository, source.getKey()).toPath(), source.getValue());
			}
			for (String name : repository.list((folder, name) -> name.endsWith(".abap") && !sources.containsKey(name))) {
				git.rm().addFilepattern(name).call();
			}
			git.add().addFilepattern(".").call();
			if (!exists || !git.status().call().isClean()) {
				git.commit().setMessage("ABAP export").setAuthor("SAP", "sap@localhost")
						.setCommitter("SAP", "sap@localhost").call();
			}
			RevCommit head = git.log().setMaxCount(1).call().iterator().next();
			return head.getCommitTime() * 1000L;
		}
	}
}
