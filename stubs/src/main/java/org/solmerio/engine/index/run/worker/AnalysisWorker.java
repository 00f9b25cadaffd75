// Stand-in for the analysis engine's worker cluster: one thread in this process that runs the jobs queued for
// each project (among them the triggers that services start by name, see SchedulerCommunicator), taking them from
// the queue, and a repository update when it first sees a project and when the scheduler is told to reload it; it
// shows the job it runs in the worker status and writes its end (time taken, new commits indexed) to the project's
// worker log.
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.StorageException;

/** Runs the queued jobs of the projects, checking the queues every second. */
public class AnalysisWorker extends Thread {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger(AnalysisWorker.class);

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The id of this worker in the worker status. */
	private static final String WORKER_ID = "analysis-worker";

	/** The worker group of this worker in the worker status ("pid@host/analysis"). */
	private static final String PROCESS_ID = ManagementFactory.getRuntimeMXBean().getName() + "/analysis";

	/** The projects seen so far. */
	private final Set<String> seenProjects = new HashSet<>();

	/** The projects whose repository update is due: those seen first and those the scheduler was told to reload. */
	private final Set<String> reloadedProjects = ConcurrentHashMap.newKeySet();

	/** Constructor. */
	private AnalysisWorker(IndexLayer indexLayer) {
		super("analysis-worker");
		this.indexLayer = indexLayer;
		setDaemon(true);
	}

	/** Starts the worker for the index layer. */
	public static AnalysisWorker start(IndexLayer indexLayer) {
		SchedulerCommunicator.registerExternallyStartedTrigger(ExternalArchitectureUploadChangeRetriever.class);
		AnalysisWorker worker = new AnalysisWorker(indexLayer);
		worker.start();
		return worker;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		try {
			updateStatus(null);
		} catch (StorageException e) {
			LOGGER.error("The analysis worker could not register: " + e.getMessage(), e);
		}
		while (!isInterrupted()) {
			try {
				for (ProjectInfo project : indexLayer.openProjectIndex().getAllEntries().extractSecondList()) {
					runNewJobs(project);
				}
			} catch (Exception e) {
				LOGGER.error("The analysis worker failed: " + e.getMessage(), e);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the jobs queued for the project, taking each from the queue; a project seen first or reloaded gets a
	 * repository update instead of the jobs queued before.
	 */
	private void runNewJobs(ProjectInfo project) throws Exception {
		String projectId = project.getId();
		if (seenProjects.add(projectId)) {
			reloadedProjects.add(projectId);
			indexLayer.getMessageBroker().subscribe(SchedulerCommunicator.SCHEDULER_TOPIC_PREFIX
					+ ESchedulerCommand.RELOAD.name() + "/" + projectId, () -> reloadedProjects.add(projectId));
		}
		if (reloadedProjects.remove(projectId)) {
			while (JobQueue.poll(indexLayer, project.getId()) != null) {
				// the repository update covers them
			}
			if (!project.isDeleting()) {
				runJob(new JobDescriptor(project.getId(), RepositoryUpdateTrigger.class, null, "Initial analysis"));
			}
			return;
		}
		for (JobDescriptor job = JobQueue.poll(indexLayer, project.getId()); job != null; job = JobQueue
				.poll(indexLayer, project.getId())) {
			runJob(job);
		}
	}

	/**
	 * Runs the job's trigger, shown in the worker status while it runs; its end is written to the project's worker log
	 * with the time it took and the number of new commits it indexed, a failure as an error.
	 */
	private void runJob(JobDescriptor job) throws StorageException {
		updateStatus(job);
		String triggerName = job.getTriggerClass().substring(job.getTriggerClass().lastIndexOf('.') + 1);
		long start = System.currentTimeMillis();
		CommitDescriptorIndex commitIndex = indexLayer.openNonHistorizedProjectIndex(CommitDescriptorIndex.class,
				job.getProject());
		int commitsBefore = commitIndex.getAllCommits().size();
		ELogLevel level = ELogLevel.INFO;
		String message = "Finished job " + triggerName + ": " + job.getDescription();
		String details = null;
		try {
			ProjectTriggerBase trigger = (ProjectTriggerBase) Class.forName(job.getTriggerClass()).getDeclaredConstructor()
					.newInstance();
			trigger.setJob(job);
			DetailedStorageProfiler.start();
			trigger.run(indexLayer);
		} catch (Exception e) {
			LOGGER.error("Job '" + job.getDescription() + "' of project " + job.getProject() + " failed: "
					+ e.getMessage(), e);
			level = ELogLevel.ERROR;
			message = "Job " + triggerName + " failed: " + e.getMessage();
			details = e.toString();
		}
		long now = System.currentTimeMillis();
		indexLayer.openPerformanceIndex(job.getProject()).addExecution(String.valueOf(indexLayer
				.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, job.getProject()).getAnalysisState()),
				triggerName, now - start, DetailedStorageProfiler.stop());
		indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, job.getProject()).addJobEntry(
				new DetailedWorkerLog(now, level, message, details),
				new ShortWorkerLog(now, level, message, job.getProject(), triggerName, WORKER_ID, null, start,
						commitIndex.getAllCommits().size() - commitsBefore));
		updateStatus(null);
	}

	/** Records the job this worker runs, null if it is idle. */
	private void updateStatus(JobDescriptor job) throws StorageException {
		WorkerClusterStatus.WorkerThreadStatus threadStatus = new WorkerClusterStatus.WorkerThreadStatus(WORKER_ID,
				job == null ? null : job.getDescription(), System.currentTimeMillis(),
				job == null ? null : job.getProject(), null);
		indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess()
				.update(new WorkerClusterStatus(PROCESS_ID, List.of(threadStatus)));
	}
}
