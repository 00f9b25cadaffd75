// Stand-in for the analysis engine's worker cluster: one thread in this process that runs the jobs queued for
// each project (among them the triggers that services start by name, see SchedulerCommunicator), and a repository
// update when it first sees a project.
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;

/** Runs the queued jobs of the projects, checking the queues every second. */
public class AnalysisWorker extends Thread {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger(AnalysisWorker.class);

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The number of jobs of each project's queue that ran or were there when the project was first seen. */
	private final Map<String, Integer> handledJobs = new HashMap<>();

	/** Constructor. */
	private AnalysisWorker(IndexLayer indexLayer) {
		super("analysis-worker");
		this.indexLayer = indexLayer;
		setDaemon(true);
	}

	/** Starts the worker for the index layer. */
	public static void start(IndexLayer indexLayer) {
		SchedulerCommunicator.registerExternallyStartedTrigger(ExternalArchitectureUploadChangeRetriever.class);
		new AnalysisWorker(indexLayer).start();
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				for (ProjectInfo project : indexLayer.openProjectIndex().getAllEntries().extractSecondList()) {
					runNewJobs(project);
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				LOGGER.error("The analysis worker failed: " + e.getMessage(), e);
			}
		}
	}

	/** Runs the jobs queued for the project since the last look; a project seen first gets a repository update. */
	private void runNewJobs(ProjectInfo project) throws Exception {
		List<JobDescriptor> jobs = JobQueue.getJobs(indexLayer, project.getId());
		Integer handled = handledJobs.put(project.getId(), jobs.size());
		if (handled == null) {
			if (!project.isDeleting()) {
				runJob(new JobDescriptor(project.getId(), RepositoryUpdateTrigger.class, null, "Initial analysis"));
			}
			return;
		}
		for (JobDescriptor job : jobs.subList(handled, jobs.size())) {
			runJob(job);
		}
	}

	/** Runs the job's trigger; a failure is logged. */
	private void runJob(JobDescriptor job) {
		try {
			ProjectTriggerBase trigger = (ProjectTriggerBase) Class.forName(job.getTriggerClass()).getDeclaredConstructor()
					.newInstance();
			trigger.setJob(job);
			trigger.run(indexLayer);
		} catch (Exception e) {
			LOGGER.error("Job '" + job.getDescription() + "' of project " + job.getProject() + " failed: "
					+ e.getMessage(), e);
		}
	}
}
