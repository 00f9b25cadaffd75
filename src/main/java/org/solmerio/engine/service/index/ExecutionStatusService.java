package org.solmerio.engine.service.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service returns information about the current progress in the analysis execution.
 */
@ASolmeRioService(id = "execution-status/", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service that lists the status of different aspects of the index infrastructure.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "depends on main parameter", description = "The parameter given after the slash must be one"
		+ " of 'workers' (returns List<WorkerStatus> with worker status info), 'scheduler' (returns SchedulerStatusSummary),"
		+ " or 'queue' (returns List<JobDescriptor> with jobs currently in queue).")
public class ExecutionStatusService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes first, so unauthorized callers open no index.
		getPermissions().checkViewSystemStatus();
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		// A missing target becomes empty and, like any value other than "workers" or "queue", ends
		// in the not-found error.
		String target = StringUtils.emptyIfNull(query.getTarget());
		switch (target) {
		case "workers":
			return serializeObjectToHttp(getWorkerStatus(workerIndex), query);
		case "queue":
			return serializeObjectToHttp(extractJobQueue(getServiceInfo()), query);
		default:
			throw new ServiceNotFoundException("No result for target " + target + " known.");
		}
	}

	/**
	 * Returns a snapshot of the jobs currently in the queue by looking at all project indices.
	 */
	public static List<JobDescriptor> extractJobQueue(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		List<JobDescriptor> jobQueue = new ArrayList<>();
		// The project list can contain null entries, which the loop below skips.
		List<ProjectInfo> allProjects = serviceInfo.getIndexLayer().openProjectIndex().getAllEntries()
				.extractSecondList();
		for (ProjectInfo project : allProjects) {
			if (project == null || project.isDeletingOrReanalyzing()) {
				// skip missing projects and projects being deleted or reanalyzed
				continue;
			}
			// A storage failure in one project is only logged and that project's jobs are left
			// out. The snapshot may therefore be incomplete rather than failing as a whole.
			try {
				ProjectAnalysisProgressIndex projectProgressIndex = serviceInfo
						.getIndexLayer()
						.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project.getId());
				// The queue is read from the local durable set named after the simple name of
				// JobQueue. Renaming that class changes the set read here.
				DurableSet<ScheduledJob> jobs = projectProgressIndex
						.createLocalDurableSet(JobQueue.class.getSimpleName());
				jobs.stream().map(ScheduledJob::getJob).forEach(jobQueue::add);
			} catch (StorageException e) {
				serviceInfo.getLogger().error(e);
			}
		}
		return jobQueue;
	}

	/**
	 * Returns the worker status as {@link List} of {@link WorkerGroupStatus}.
	 */
	private List<WorkerGroupStatus> getWorkerStatus(WorkerIndex workerIndex) throws StorageException {

		List<WorkerGroupStatus> result = new ArrayList<>();
		// Each worker cluster status becomes one group.
		for (WorkerClusterStatus clusterStatus : workerIndex.getWorkerClusterStatusAccess().listAll()) {
			result.add(new WorkerGroupStatus(clusterStatus));
		}

		// Revision data is filled in a second pass because it needs an extra index lookup per
		// worker that has a commit.
		for (WorkerGroupStatus workerGroupStatus : result)
			for (WorkerStatus worker : workerGroupStatus.workers) {
				appendRevisionInfo(worker);
			}
		// Groups are ordered by process ID as strings, not by any numeric value.
		result.sort(Comparator.comparing(status -> status.getProcessId()));
		return result;
	}

	/** Appends revision information on the analysed revision to the worker status. */
	private void appendRevisionInfo(WorkerStatus worker) throws StorageException {
		// Workers without a commit keep null repository identifier and revision.
		if (worker.commit != null) {
			RepositoryLogIndex logIndex = getIndexLayer()
					.openProjectIndex(worker.projectName, RepositoryLogIndex.class, null);
			RepositoryLogEntry logEntry = logIndex.getEntry(worker.commit);
			// If the log has no entry for the commit, the revision fields likewise stay null.
			if (logEntry != null) {
				worker.appendRevisionData(logEntry);
			}
		}
	}

	/** Machine-readable survey of the status of a whole worker group. */
	@ExportToTypeScript
	private static class WorkerGroupStatus {

		/**
		 * Process ID of the worker group.
		 */
		@JsonProperty("processId")
		private final String processId;

		/**
		 * Status of individual workers.
		 */
		@JsonProperty("workers")
		private final List<WorkerStatus> workers = new ArrayList<>();

		/**
		 * Utilization rate of the worker group (worker load divided by the worker count).
		 */
		@JsonProperty("utilization")
		private final double utilization;

		/**
		 * Number of jobs queued in the worker group.
		 */
		@JsonProperty("jobQueueSize")
		private final int jobQueueSize;

		public WorkerGroupStatus(WorkerClusterStatus clusterStatus) {
			processId = clusterStatus.getProcessId();
			// The divisor is at least 1, so a group with zero workers yields its raw load instead
			// of a division by zero.
			utilization = clusterStatus.getWorkerLoad() / Math.max(1, clusterStatus.getWorkerCount());
			jobQueueSize = clusterStatus.getJobQueueSize();

			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				workers.add(new WorkerStatus(threadStatus));
			}

		}

		/** Returns {@link #processId} */
		private String getProcessId() {
			return processId;
		}

	}

	/** Machine-readable survey of the status of a worker. */
	@ExportToTypeScript
	private static class WorkerStatus {

		/** Jobs running time in milliseconds. */
		@JsonProperty("jobRuntime")
		private final long jobRuntime;

		/** Project name of the job. */
		@JsonProperty("projectName")
		@Nullable
		private final String projectName;

		/** Task name of the job. */
		@JsonProperty("taskName")
		@Nullable
		private final String taskName;

		/**
		 * The commit analysed by this job. May be <code>null</code>.
		 */
		@JsonProperty("commit")
		@Nullable
		private final CommitDescriptor commit;

		/** The repository identifier, or <code>null</code> if not known. */
		@JsonProperty("repositoryIdentifier")
		@Nullable
		private String repositoryIdentifier;

		/** The revision, or <code>null</code> if not known. */
		@JsonProperty("revision")
		@Nullable
		private String revision;

		/**
		 * Repository identifier and revision are not set here; appendRevisionData fills them only
		 * when a log entry is found.
		 */
		public WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus) {
			// The runtime is measured against the time this status is built. A job started 5000 ms
			// before the request reports 5000.
			jobRuntime = System.currentTimeMillis() - threadStatus.getStartTimestamp();
			projectName = threadStatus.getProjectName();
			taskName = threadStatus.getTaskName();
			commit = threadStatus.getCommit();
		}

		/** Appends data from the analysed RepositoryLogEntry to the WorkerInformation. */
		private void appendRevisionData(RepositoryLogEntry logEntry) {
			repositoryIdentifier = logEntry.getRepositoryIdentifier();
			revision = logEntry.getRevision();
		}
	}

}
