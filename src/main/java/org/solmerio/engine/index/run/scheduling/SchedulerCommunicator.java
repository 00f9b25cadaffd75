package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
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

	/** Sends the command for the project to the scheduler. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command, String projectId) {
		messageBroker.publish(SCHEDULER_TOPIC_PREFIX + command.name() + "/" + projectId);
	}
}
