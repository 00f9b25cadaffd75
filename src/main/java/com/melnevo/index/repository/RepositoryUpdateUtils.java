/*
 * Turns a notice that a repository changed into scheduled update jobs.
 * extractAndScheduleAffectedTriggers scans every project that is not being deleted and loads its
 * stored configuration. It asks usesRepository whether one of the project's Git connectors points
 * at the changed repository. The matching projects are gathered and passed to the optional check,
 * and then each one receives exactly one RepositoryUpdateTrigger job.
 */
package com.melnevo.index.repository;

import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.worker.RepositoryUpdateTrigger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Schedules the analysis of the projects whose repository has changed, as reported by hooks. */
public class RepositoryUpdateUtils {

	/** The option of the repository connectors that names the stored credentials with the repository's location. */
	public static final String ACCOUNT_OPTION = "Account";

	/**
	 * Checks the projects that a repository update affects before their jobs are scheduled.
	 *
	 * @param <E>
	 *            the exception the check throws (without a check: none that is checked)
	 */
	@FunctionalInterface
	public interface IAffectedProjectsCheck<E extends Exception> {

		/** Throws if the jobs of the projects must not be scheduled. */
		void check(Set<?> projects) throws E;
	}

	/**
	 * Finds the projects whose repository location starts with the given repository URL or path, lets the check
	 * (if not null) approve them and schedules a repository update job for each.
	 */
	public static <E extends Exception> void extractAndScheduleAffectedTriggers(String repository,
			IndexLayer indexLayer, IAffectedProjectsCheck<E> check) throws E, StorageException {
		// A TreeSet keeps each project id only once, so the jobs are scheduled in sorted id order.
		Set<String> projects = new TreeSet<>();
		ExternalCredentialsIndex credentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllEntries().extractSecondList()) {
			if (project.isDeleting()) {
				continue;
			}
			ProjectConfiguration configuration = indexLayer
					.openNonHistorizedProjectIndex(MetaIndex.class, project.getId()).getValue(ProjectConfiguration.class);
			// A project without a stored configuration is skipped rather than failing the whole
			// scan.
			if (configuration != null && usesRepository(configuration, repository, credentialsIndex)) {
				projects.add(project.getId());
			}
		}
		// The check runs before anything is scheduled, so if it throws, no job at all is created.
		if (check != null) {
			check.check(projects);
		}
		for (String project : projects) {
			SchedulerCommunicator.scheduleExternalJob(indexLayer,
					new JobDescriptor(project, RepositoryUpdateTrigger.class, null, "Repository update of " + repository));
		}
	}

	/**
	 * Returns whether a Git connector of the configuration reads a repository whose location starts with the given
	 * one, or ends with the given name on a hosting service ("owner/name", "project/repos/name").
	 */
	private static boolean usesRepository(ProjectConfiguration configuration, String repository,
			ExternalCredentialsIndex credentialsIndex) throws StorageException {
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			// Connectors are matched by the Git type's readable name, so other connector types
			// never count.
			if (!ERepositoryConnector.GIT.getReadableName().equals(connector.getType())) {
				continue;
			}
			String account = connector.getOptionValue(ACCOUNT_OPTION);
			// An absent Account option, or an account with no stored credentials or no location,
			// leaves the connector unmatched.
			ExternalCredentials credentials = account == null ? null : credentialsIndex.getExternalCredentials(account);
			// A connector matches in one of two ways: by a plain prefix, or by a suffix after
			// normalizing. Normalizing drops a trailing .git and any trailing slashes and
			// lowercases the location, which must then end with a slash plus the name. For
			// example, server/Team/App.git/ becomes server/team/app, which ends with /team/app for
			// the repository Team/App. The leading slash keeps bigteam/app from matching team/app.
			if (credentials != null && credentials.uri != null && (credentials.uri.startsWith(repository)
					|| credentials.uri.replaceFirst("(\\.git)?/*$", "").toLowerCase()
							.endsWith("/" + repository.toLowerCase()))) {
				return true;
			}
		}
		return false;
	}
}
