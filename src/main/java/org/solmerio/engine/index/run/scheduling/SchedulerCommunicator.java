package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.worker.MaintenanceWorker;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/** Hands jobs and commands on to the scheduler of analysis jobs. */
public class SchedulerCommunicator {

	/** The prefix of the topics of scheduler commands; the command and the project follow. */
	public static final String SCHEDULER_TOPIC_PREFIX = "scheduler/";

	/** Schedules a job that was started from outside the scheduler, e.g. by a service. */
	public static void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		JobQueue.enqueue(indexLayer, job);
	}

	/**
	 * Schedules the trigger that a service starts for the project, named by its simple class name (the worker knows
	 * the triggers that can be started this way).
	 */
	public static void scheduleExternallyStartedTrigger(IndexLayer indexLayer, String projectId, String triggerName)
			throws StorageException {
		scheduleExternalJob(indexLayer, new JobDescriptor(projectId, triggerName, null, null, triggerName));
	}

	/** Schedules the maintenance trigger with the argument, to be run by the maintenance worker. */
	public static void scheduleMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass, String argument,
			String description, IndexLayer indexLayer) throws StorageException {
		scheduleExternalJob(indexLayer,
				new JobDescriptor(MaintenanceWorker.MAINTENANCE_QUEUE, triggerClass, null, argument, description));
	}

	/** Sends the command for the project to the scheduler. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command, String projectId) {
		messageBroker.publish(SCHEDULER_TOPIC_PREFIX + command.name() + "/" + projectId);
	}
}
