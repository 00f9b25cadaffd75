/*
 * Shared logic for webhook services of git hosting platforms. Given a repository key, it walks
 * every project that is not being deleted or reanalyzed and whose triggers for that key include
 * the subclass's change retriever. For each match it either schedules a merge request update job
 * or removes a merge request from the project's index. The overloads all funnel into one private
 * scheduler. Both the scheduler and the deletion routine use the same project walk, which opens
 * each project's storage only for the duration of one visit.
 */
package com.melnevo.service.webhook;

import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides helper functionality for web hook services handling events from git management platforms like GitLab or
 * GitHub.
 */
public abstract class GitManagementPlatformWebhookServiceBase extends ApiBase {

	/**
	 * Compared by fully qualified name with the class named on the first line of each trigger
	 * description.
	 */
	private final Class<? extends RepositoryChangeRetrieverBase> changeRetrieverClass;

	protected GitManagementPlatformWebhookServiceBase(
			Class<? extends RepositoryChangeRetrieverBase> changeRetrieverClass) {
		this.changeRetrieverClass = changeRetrieverClass;
	}

	/**
	 * Finds all projects with change retrievers for the provided repository and schedules a merge request update
	 * using the provided job trigger.
	 */
	protected void scheduleMergeRequestUpdateTriggers(
			String repositoryHttpUrl,
			String repositoryName,
			long mergeRequestId,
			Class<? extends MergeRequestUpdateTriggerBase<?, ?>> triggerClass) throws StorageException {
		// A null source branch ref means the job targets this single merge request id.
		scheduleMergeRequestUpdateTriggers(
				repositoryHttpUrl, repositoryName, mergeRequestId, null, triggerClass);
	}

	/**
	 * Schedules a merge request update for all projects with a change retriever using the provided repository and
	 * merge request ID.
	 */
	protected void scheduleMergeRequestUpdateTriggers(
			String repositoryName,
			long mergeRequestId,
			Class<? extends MergeRequestUpdateTriggerBase<?, ?>> triggerClass) throws StorageException {
		// The repository name doubles as the lookup key in the repository-to-trigger mapping.
		// Projects therefore match only if their triggers were mapped under exactly this string.
		scheduleMergeRequestUpdateTriggers(
				repositoryName, repositoryName, mergeRequestId, null, triggerClass);
	}

	/**
	 * Finds all projects for the provided repository and schedules merge request updates for all pull requests of the
	 * provided source branch using the provided job trigger.
	 */
	protected void scheduleMergeRequestUpdateTriggersForAllPullRequests(
			String repositoryName,
			String sourceBranchRefId,
			Class<? extends MergeRequestUpdateTriggerBase<?, ?>> triggerClass) throws StorageException {
		// Long.MIN_VALUE goes in as the id next to the branch ref. The same value also appears
		// literally in the job reason text and in log messages.
		scheduleMergeRequestUpdateTriggers(
				repositoryName, repositoryName, Long.MIN_VALUE, sourceBranchRefId, triggerClass);
	}

	private void scheduleMergeRequestUpdateTriggers(
			String repositoryHttpUrl,
			String repositoryName,
			long mergeRequestId,
			String sourceBranchRefId,
			Class<? extends MergeRequestUpdateTriggerBase<?, ?>> triggerClass) throws StorageException {
		runForEachProjectWithRepository(repositoryHttpUrl, (projectInfo, projectStorageSystem) -> {
			String parameter = MergeRequestUpdateTriggerBase
					.buildJobParameter(new MergeRequestIdentifier(repositoryName, mergeRequestId), sourceBranchRefId);
			// No commit is attached. The job carries the project id, the trigger class, the
			// serialized parameter and a readable reason.
			JobDescriptor job = new JobDescriptor(
					projectInfo.getId(),
					triggerClass,
					(CommitDescriptor) null,
					parameter,
					"Update for merge request '" + mergeRequestId + "' received via web hook.");
			try {
				// Failures are only logged, so one project's scheduling error neither stops the
				// remaining projects nor reaches the caller.
				SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), job);
			} catch (StorageException e) {
				getLogger().error("Failed to run update job for merge request " + mergeRequestId
						+ " in repository " + repositoryName, e);
			}
		});
	}

	/** Removes a merge request with the provided identifier from all projects that are possibly affected. */
	protected void deleteMergeRequestsFromIndex(MergeRequestIdentifier identifier) throws StorageException {
		// The identifier's repository name is used as the URL key for choosing projects.
		runForEachProjectWithRepository(identifier.repositoryName, (projectInfo, projectStorageSystem) -> {
			try {
				// BiConsumer cannot throw the checked StorageException, so each project's failure
				// is caught here, logged, and the walk continues.
				MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class,
						null);
				mergeRequestIndex.removeMergeRequest(identifier);
			} catch (StorageException e) {
				getLogger().error("Failed to delete merge request " + identifier.id + " from " + identifier.repositoryName + ": " + e.getMessage(), e);
			}
		});
	}

	private void runForEachProjectWithRepository(String repositoryHttpUrl,
												 BiConsumer<ProjectInfo, SchemaAwareStorageSystem> projectAndProjectStorageSystemConsumer) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		projectLoop:
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects being deleted or reanalyzed are skipped before their storage is opened.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue projectLoop;
			}

			// The storage system is closed once the consumer returns, so consumers must not keep
			// it beyond the callback.
			try (SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo.getId())) {
				if (hasGitManagementPlatformChangeRetriever(projectStorageSystem, repositoryHttpUrl)) {
					projectAndProjectStorageSystemConsumer.accept(projectInfo, projectStorageSystem);
				}
			}
		}
	}

	private boolean hasGitManagementPlatformChangeRetriever(SchemaAwareStorageSystem projectStorageSystem,
			String repositoryHttpUrl) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);

		List<String> triggerNamesForURL = mappingIndex.getTriggerNamesForURL(repositoryHttpUrl);
		List<String> triggerDescriptions = triggerIndex.getValues(triggerNamesForURL);
		for (String triggerDescription : triggerDescriptions) {
			try {
				// Only the first line of a description is parsed, and its block expression is
				// taken as the trigger's class name.
				String triggerClassName = DriverUtils.parseBlockExpression(StringUtils.getFirstLine(triggerDescription));
				// The method returns true at the first matching description and skips all others.
				if (!triggerClassName.equals(changeRetrieverClass.getName())) {
					continue;
				}
				return true;
			} catch (IOException e) {
				CCSMAssert.fail("Invalid trigger description.", e);
			}
		}
		// Reached when the key has no mapped triggers or none of them names this retriever class.
		return false;
	}
}
