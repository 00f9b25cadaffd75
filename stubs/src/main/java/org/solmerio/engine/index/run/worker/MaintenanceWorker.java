// Stand-in for the analysis engine's worker cluster, for maintenance jobs: one worker in this process that runs the
// jobs queued for "##maintenance##" (e.g. by the database compaction service) and reports to the worker log.
package org.solmerio.engine.index.run.worker;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The worker of this process for the jobs scheduled in the queue {@link #MAINTENANCE_QUEUE}, e.g.
 * by the database compaction service: runs them one after the other, records in the
 * {@link WorkerIndex} what it runs, and writes start, end and failure to the worker log.
 */
public class MaintenanceWorker implements Runnable {

	/** The queue (the "project" of the job descriptors) of maintenance jobs. */
	public static final String MAINTENANCE_QUEUE = "##maintenance##";

	/** The id of this worker. */
	private static final String WORKER_ID = "maintenance-worker";

	/** The process ("pid@host"). */
	private static final String PROCESS_ID = ManagementFactory.getRuntimeMXBean().getName();

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** Writes to the server log and the worker log. */
	private final ILogger logger;

	/** Whether this worker has recorded its state once. */
	private boolean registered = false;

	/** Constructor. */
	public MaintenanceWorker(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
		this.logger = new WorkerLogger(indexLayer, LogManager.getLogger(MaintenanceWorker.class));
	}

	/** Runs the jobs waiting in the queue. */
	@Override
	public void run() {
		try {
			if (!registered) {
				updateStatus(null);
				registered = true;
			}
			for (JobDescriptor job = JobQueue.poll(indexLayer, MAINTENANCE_QUEUE); job != null; job = JobQueue
					.poll(indexLayer, MAINTENANCE_QUEUE)) {
				updateStatus(job.getDescription());
				runJob(job);
				updateStatus(null);
			}
		} catch (StorageException | RuntimeException e) {
			logger.error("The maintenance worker failed: " + e.getMessage(), e);
		}
	}

	/** Runs one job, logging its start and end or its failure. */
	private void runJob(JobDescriptor job) {
		String name = job.getTriggerClass().substring(job.getTriggerClass().lastIndexOf('.') + 1);
		logger.info("Started job " + name + ": " + job.getDescription());
		try {
			PrivilegedTriggerBase trigger = Class.forName(job.getTriggerClass())
					.asSubclass(PrivilegedTriggerBase.class).getDeclaredConstructor().newInstance();
			if (trigger instanceof ProjectTriggerBase projectTrigger) {
				projectTrigger.setJob(job);
			}
			trigger.run(indexLayer);
			logger.info("Finished job " + name);
		} catch (Exception e) {
			logger.error("Job " + name + " failed: " + e.getMessage(), e);
		}
	}

	/** Records the task this worker runs, null if it is idle. */
	private void updateStatus(String taskName) throws StorageException {
		indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess().update(new WorkerClusterStatus(
				PROCESS_ID, List.of(new WorkerClusterStatus.WorkerThreadStatus(WORKER_ID, taskName,
						System.currentTimeMillis()))));
	}
}
